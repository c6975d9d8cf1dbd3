/*
 * Mutable id, question and answer strings. Each is null until set, and their content is not
 * checked.
 */
package com.prisavel.app.car.entity;

/**
 * Question and answer (questionBizAction.getQuestionList: CId, CQuestion, CAnswer).
 */
public class Question {

    private String id;

    private String question;

    private String answer;

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
