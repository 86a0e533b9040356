/*
 * Holds one course's id and name as read from the gateway's course list; toString returns the name
 * so an ArrayAdapter row shows it.
 */
package com.tortenex.app;

/* This Entity represents one item in the Course List
*/
public class CourseListItem {
    private String courseid;
    private String coursename;

    public String getCourseName() {
        return coursename;
    }

    public String getCourseID() {
        return courseid;
    }

    public void setCourseName(String course_name) {
        coursename = course_name;
    }

    public void setCourseID(String course_id) {
        courseid = course_id;
    }

    @Override
    public String toString() {
        return coursename;
    }

}
