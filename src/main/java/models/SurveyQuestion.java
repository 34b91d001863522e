package models;

import java.io.Serializable;

/**
 * A survey question and the answer given to it so far.
 */
public class SurveyQuestion implements Serializable {

    private final String title;
    private String answer;

    public SurveyQuestion(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
