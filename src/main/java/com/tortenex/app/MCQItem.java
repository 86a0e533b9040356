/*
 * Mutable holder for one multiple-choice question that keeps every value as text, including
 * numeric ones such as time and mark, so callers parse them where they need numbers.
 */
package com.tortenex.app;

/**
 * One multiple-choice question: HTML question and options, the right option ("1".."4"), the time
 * in minutes, mark, answer video id ("0" for none), question id, and the option the user chose,
 * which stays null (skipped) until one is chosen.
 */
public class MCQItem {
    private String question, option1, option2, option3, option4;
    /**
     * answer holds an option number as text: "3" means option3 is the right one. mark has a setter
     * but no getter in this class.
     */
    private String answer, time, mark, videoid, questionid;
    /**
     * Readers must handle null here before comparing this value with answer.
     */
    private String userinput;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getOption1() {
        return option1;
    }

    public void setOption1(String option1) {
        this.option1 = option1;
    }

    public String getOption2() {
        return option2;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public String getOption3() {
        return option3;
    }

    public void setOption3(String option3) {
        this.option3 = option3;
    }

    public String getOption4() {
        return option4;
    }

    public void setOption4(String option4) {
        this.option4 = option4;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getVideoid() {
        return videoid;
    }

    public void setVideoid(String videoid) {
        this.videoid = videoid;
    }

    public String getQuestionid() {
        return questionid;
    }

    public void setQuestionid(String questionid) {
        this.questionid = questionid;
    }

    public String getUserinput() {
        return userinput;
    }

    /**
     * Passing null returns the question to the skipped state.
     */
    public void setUserinput(String userinput) {
        this.userinput = userinput;
    }
}
