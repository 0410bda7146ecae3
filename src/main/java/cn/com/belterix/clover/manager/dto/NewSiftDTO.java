/*
 * Holds the filter reply: success and message say whether the lists can be used, and each list
 * feeds one filter column. Only the SiftDTO lists have setters, so a column can be replaced after
 * parsing. gradLevelList has no setter and must be turned into SiftDTOs with LevelSiftDTO.toTrans
 * before it fits a column. Any list the reply leaves out stays null.
 */
package cn.com.belterix.clover.manager.dto;

import java.util.List;

/**
 * The new-style filter lists (levels, subjects, versions, grades, schools). The open-weike
 * filter sends its levels as gradLevelList instead of levelList.
 */
public class NewSiftDTO {

    /**
     * Check success before using the lists; on failure, message holds the reply's text.
     */
    private boolean success;
    private String message;
    private List<LevelSiftDTO> gradLevelList;
    private List<SiftDTO> levelList;
    private List<SiftDTO> subjectList;
    private List<SiftDTO> versionList;
    private List<SiftDTO> gradeList;
    private List<SiftDTO> schoolList;

    public NewSiftDTO() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<LevelSiftDTO> getGradLevelList() {
        return gradLevelList;
    }

    public List<SiftDTO> getLevelList() {
        return levelList;
    }

    public void setLevelList(List<SiftDTO> levelList) {
        this.levelList = levelList;
    }

    public List<SiftDTO> getSubjectList() {
        return subjectList;
    }

    public void setSubjectList(List<SiftDTO> subjectList) {
        this.subjectList = subjectList;
    }

    public List<SiftDTO> getVersionList() {
        return versionList;
    }

    public void setVersionList(List<SiftDTO> versionList) {
        this.versionList = versionList;
    }

    public List<SiftDTO> getGradeList() {
        return gradeList;
    }

    public void setGradeList(List<SiftDTO> gradeList) {
        this.gradeList = gradeList;
    }

    public List<SiftDTO> getSchoolList() {
        return schoolList;
    }

    public void setSchoolList(List<SiftDTO> schoolList) {
        this.schoolList = schoolList;
    }
}
