#!/usr/bin/env bash
# Sets up and starts the XMPP server the app's chat talks to: Debian's prosody with a config of its own.
#
#   stubs/xmpp/start-prosody.sh [DIR] [USER_ID...]   set up in DIR (default target/prosody) and start in the background
#   stubs/xmpp/start-prosody.sh stop [DIR]           stop the server started from DIR
#
# Virtual host im.example (XmppConnectTool.DEFAULT_XMPP_HOST), c2s on 127.0.0.1:5222 with STARTTLS required,
# a certificate made here with openssl and a JKS trust store made from it with keytool, a MUC component
# conference.im.example for group chats, and an account <userId>@im.example with the app's XMPP password
# (XmppConnectTool.DEFAULT_XMPP_PSW) for every user of the stand-in server (stubs/server/seed.json; the ids given
# as extra arguments are used when that file is missing).
# The last line printed is the trust store path. The client takes it through the system properties
#   clover.xmpp.truststore=<path> clover.xmpp.truststore.password=<TRUSTSTORE_PASSWORD> clover.xmpp.truststore.type=JKS
set -euo pipefail

ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
DOMAIN=im.example
MUC_DOMAIN=conference.$DOMAIN
TRUSTSTORE_PASSWORD=${TRUSTSTORE_PASSWORD:-changeit}

abs_dir() {
    mkdir -p "$1"
    (cd "$1" && pwd)
}

stop_server() {
    local dir="$1"
    local pidfile="$dir/prosody.pid"
    if [ -f "$pidfile" ]; then
        local pid
        pid=$(cat "$pidfile")
        if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
            kill "$pid"
            for _ in $(seq 1 50); do
                kill -0 "$pid" 2>/dev/null || break
                sleep 0.1
            done
        fi
        rm -f "$pidfile"
    fi
}

if [ "${1:-}" = "stop" ]; then
    DIR=$(abs_dir "${2:-$ROOT/target/prosody}")
    stop_server "$DIR"
    echo "prosody stopped ($DIR)"
    exit 0
fi

DIR=$(abs_dir "${1:-$ROOT/target/prosody}")
shift || true

# The server itself
if ! command -v prosody >/dev/null || ! command -v prosodyctl >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y prosody
fi
# The package starts the system-wide service on port 5222 (also when .ci/run installed it); this script runs
# its own instance instead.
if [ -x /etc/init.d/prosody ]; then
    /etc/init.d/prosody stop >/dev/null 2>&1 || true
fi
for tool in openssl keytool; do
    command -v "$tool" >/dev/null || { echo "start-prosody: $tool is missing" >&2; exit 1; }
done

# The app's XMPP password, read from the constant so that both stay the same
PSW_FILE="$ROOT/src/main/java/cn/com/belterix/clover/service/xmpp/XmppConnectTool.java"
XMPP_PSW=$(sed -n 's/.*DEFAULT_XMPP_PSW *= *"\([^"]*\)".*/\1/p' "$PSW_FILE" | head -n 1)
[ -n "$XMPP_PSW" ] || { echo "start-prosody: DEFAULT_XMPP_PSW not found in $PSW_FILE" >&2; exit 1; }

# User ids of the stand-in server
SEED="$ROOT/stubs/server/seed.json"
USER_IDS=()
if [ -f "$SEED" ]; then
    mapfile -t USER_IDS < <(python3 -c '
import json, sys
for user in json.load(open(sys.argv[1])).get("users", []):
    uid = user.get("id") or user.get("userId")
    if uid:
        print(uid)
' "$SEED")
fi
if [ ${#USER_IDS[@]} -eq 0 ]; then
    USER_IDS=("$@")
fi
if [ ${#USER_IDS[@]} -eq 0 ]; then
    echo "start-prosody: no users ($SEED missing and no ids given)" >&2
    exit 1
fi

stop_server "$DIR"
mkdir -p "$DIR/data" "$DIR/certs"

# Certificate for the host, made once, and the trust store the client checks it against
KEY="$DIR/certs/$DOMAIN.key"
CRT="$DIR/certs/$DOMAIN.crt"
TRUSTSTORE="$DIR/certs/truststore.jks"
if [ ! -s "$KEY" ] || [ ! -s "$CRT" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$KEY" -out "$CRT" \
        -subj "/CN=$DOMAIN" -addext "subjectAltName=DNS:$DOMAIN,DNS:$MUC_DOMAIN" 2>/dev/null
    rm -f "$TRUSTSTORE"
fi
if [ ! -s "$TRUSTSTORE" ]; then
    keytool -importcert -noprompt -alias "$DOMAIN" -file "$CRT" -keystore "$TRUSTSTORE" \
        -storetype JKS -storepass "$TRUSTSTORE_PASSWORD" >/dev/null 2>&1
fi

# The host name the app connects to
if ! grep -Eq "^[[:space:]]*127\.0\.0\.1([[:space:]].*)?[[:space:]]$DOMAIN([[:space:]]|\$)" /etc/hosts; then
    if [ -w /etc/hosts ]; then
        echo "127.0.0.1 $DOMAIN" >> /etc/hosts
    else
        echo "start-prosody: add '127.0.0.1 $DOMAIN' to /etc/hosts (not writable here)" >&2
    fi
fi

CFG="$DIR/prosody.cfg.lua"
cat > "$CFG" <<EOF
-- Made by stubs/xmpp/start-prosody.sh
run_as_root = true
daemonize = false
pidfile = "$DIR/prosody.pid"
data_path = "$DIR/data"
log = {
    info = "$DIR/prosody.log";
    error = "$DIR/prosody.err";
}
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
modules_enabled = {
    "roster"; "saslauth"; "tls"; "disco"; "ping"; "presence"; "message"; "iq"; "offline"; "time"; "posix";
}
modules_disabled = { "s2s" }
authentication = "internal_plain"
storage = "internal"
allow_registration = false
c2s_require_encryption = true
s2s_require_encryption = false

VirtualHost "$DOMAIN"
    ssl = {
        key = "$KEY";
        certificate = "$CRT";
    }

Component "$MUC_DOMAIN" "muc"
    muc_room_locking = false
    muc_room_default_history_length = 0
EOF

for uid in "${USER_IDS[@]}"; do
    prosodyctl --config "$CFG" register "$uid" "$DOMAIN" "$XMPP_PSW" >/dev/null
done

# In the background, detached from this shell; prosody writes its own pid file
nohup setsid prosody --config "$CFG" >"$DIR/stdout.log" 2>&1 < /dev/null &

for _ in $(seq 1 100); do
    if [ -s "$DIR/prosody.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
        break
    fi
    sleep 0.1
done
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
    echo "start-prosody: prosody did not start, see $DIR/prosody.err and $DIR/stdout.log" >&2
    cat "$DIR/stdout.log" >&2 || true
    exit 1
fi

echo "prosody running (pid $(cat "$DIR/prosody.pid"), ${#USER_IDS[@]} accounts @$DOMAIN)"
echo "$TRUSTSTORE"
