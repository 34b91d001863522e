package fragments;

import models.SurveyQuestion;

/**
 * Told whenever a survey question's answer changes.
 */
public interface SurveyListener {
    void onAnswerChanged(SurveyQuestion question);
}
