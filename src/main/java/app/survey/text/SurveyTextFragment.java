package app.survey.text;

/**
 * The free-text survey question as newInstance creates it.
 */
public class SurveyTextFragment extends SurveyTextQuestionFragment {
}
