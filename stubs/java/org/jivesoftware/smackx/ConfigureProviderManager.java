/*
 * Stand-in for org.jivesoftware.smackx.ConfigureProviderManager of aSmack (the Android build of Smack), which the
 * served smackx 3.2.1 lacks. On Android the META-INF/smack.providers file of the smackx jar is not read, so the
 * providers are registered by hand; here the ones the app's XMPP traffic needs: server time (XEP-0090), ping
 * (XEP-0199), service discovery, delayed delivery of offline messages and multi-user chat.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.Time;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;

public class ConfigureProviderManager {

    public static void configureProviderManager() {
        // aSmack's version also registers many other providers, such as vCard, chat states and
        // XHTML, so packets in those namespaces get no provider here.
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider("query", "jabber:iq:time", Time.class);
        pm.addIQProvider(PingManager.ELEMENT, PingManager.NAMESPACE, new PingManager.Provider());
        pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
        pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
        pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
        pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
    }
}
