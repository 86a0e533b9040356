package com.tortenex.app;

/**
 * One video of the answer-video list: the same title and video id as a concept video.
 */
public class AnswerVideoItem extends ConceptVideoItem {
}
