/*
 * A plain bean with a public no-argument constructor and a getter and setter per field, the form a
 * reflection-based mapper needs to create and fill it. owenerId has a setter but no getter, so no
 * code shown here can read it back from the object.
 */
package cn.com.belterix.clover.entity;

/**
 * The stored login account, one row of tb_account in the clover database (xUtils DbUtils maps
 * each plain field to a column of the same name; "id" is the generated key). Built from the
 * login reply by ContactDTO.toAccount, or field by field after a registration.
 */
public class Account {

    /**
     * Stays 0 in a newly built object until it is set.
     */
    private int id;
    private String userId;
    /**
     * Use the spelling as it stands: renaming the field would also rename the column it maps to.
     */
    private String owenerId;
    private String username;
    /**
     * Kept exactly as passed to setPassword; this class never changes the value.
     */
    private String password;
    private String name;
    /** 4 teacher, 5 parent, 6 student, 7 school admin */
    private int role;
    /** 1 when the user is a class director (head teacher), else 0 */
    private int director;
    private String schoolId;
    private String status;
    /** 1 when the user's school uses the e-campus, else 0 */
    private int ecampus;
    private String classId;
    private String apps;
    private String serverUsername;
    /**
     * Kept as a String; nothing here parses it.
     */
    private String currDate;
    /** time stamp of the school's newest splash picture, used to decide whether to fetch it */
    private long loadingLatestTime;

    /**
     * Keep this no-argument constructor, because reflection-based creation needs it.
     */
    public Account() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOwenerId(String owenerId) {
        this.owenerId = owenerId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getDirector() {
        return director;
    }

    public void setDirector(int director) {
        this.director = director;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getEcampus() {
        return ecampus;
    }

    public void setEcampus(int ecampus) {
        this.ecampus = ecampus;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getApps() {
        return apps;
    }

    public void setApps(String apps) {
        this.apps = apps;
    }

    public String getServerUsername() {
        return serverUsername;
    }

    public void setServerUsername(String serverUsername) {
        this.serverUsername = serverUsername;
    }

    public String getCurrDate() {
        return currDate;
    }

    public void setCurrDate(String currDate) {
        this.currDate = currDate;
    }

    public long getLoadingLatestTime() {
        return loadingLatestTime;
    }

    public void setLoadingLatestTime(long loadingLatestTime) {
        this.loadingLatestTime = loadingLatestTime;
    }
}
