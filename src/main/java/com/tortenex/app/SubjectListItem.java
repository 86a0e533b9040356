package com.tortenex.app;

/**
 * Plain holder for a subject's id and display name. toString gives the name, which the spinners
 * show and the submit buttons compare with the placeholder.
 */
public class SubjectListItem {
    private String subjectid;
    private String subjectname;

    public void setSubjectName(String sname) {
        this.subjectname = sname;
    }

    public String getSubjectName() {
        return this.subjectname;
    }

    public String getSubjectID() {
        return subjectid;
    }

    public void setSubjectID(String sid) {
        this.subjectid = sid;
    }

    /**
     * Returns null until a name is set. The placeholder's name must equal the text the submit
     * buttons compare.
     */
    @Override
    public String toString() {
        return subjectname;
    }
}
