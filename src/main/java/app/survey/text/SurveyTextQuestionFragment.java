package app.survey.text;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldalio.driver.R;

import fragments.SurveyBaseFragment;
import fragments.SurveyListener;

import keyboard.KeyboardUtils;

import models.SurveyQuestion;

/**
 * Base fragment for a free-text survey question. It watches its own answer field and writes every
 * edit back into the question, then reports it to the listener.
 */
public  abstract class SurveyTextQuestionFragment  extends SurveyBaseFragment implements TextWatcher {

    /**
     * Input field holding the text answer.
     */
    protected EditText answerField;

    // Pending runnable that registers the text watcher
    private Runnable pendingWatcherRunnable;


    /**
     * Prefill the answer field with a saved answer.
     */
    private void prefillAnswer(final SurveyQuestion question) {
        // A null or empty saved answer leaves the field untouched, so the hint set in bindQuestion
        // stays visible.
        if (question.getAnswer() != null && !question.getAnswer().isEmpty() && answerField != null) {
            answerField.setText(question.getAnswer());
        }
    }

    /**
     * The question and the height flag go into the arguments bundle so they survive fragment
     * recreation. onCreate reads the question back under the same "question" key. The listener is
     * not in the bundle and lives only on this instance.
     */
    public static SurveyTextQuestionFragment newInstance(boolean shouldChangeContainerHeight, final SurveyQuestion question, final SurveyListener listener) {
        final Bundle args = new Bundle();
        args.putSerializable("question", question);
        args.putBoolean("should_change_container_height", shouldChangeContainerHeight);
        // This class is abstract, so the concrete subclass is created and returned under the base
        // type.
        final SurveyTextFragment fragment = new SurveyTextFragment();
        fragment.setArguments(args);
        fragment.setListener(listener);

        return fragment;
    }

    /**
     * Bind the {@link SurveyQuestion} to the question view.
     * <p>
     * Called in {@link #onViewCreated(View, Bundle)}.
     */
    public void bindQuestion(final SurveyQuestion question) {
        final EditText answerField = this.answerField;
        final TextView questionTitle = this.titleView;
        if (questionTitle == null || answerField == null) {
            // The required views are not initialized or not present.
            return;
        }


        // Apply text format and set the text if a title present.
        String formattedText = null;

        // Format the title
        if (question.getTitle() != null) {
            formattedText = formatTitle(question.getTitle());
        }

        // Set the title if the formatted title is not null.
        // This logic is here because the formatTitle() might be overridden.
        if (formattedText != null) {
            questionTitle.setText(formattedText);
        }

        // Set the hint on the answer field
        answerField.setHint(getLocalizedString(R.string.survey_answer_hint));

        // Register the text watcher after a short delay.
        // The callback is removed when the fragment destroys its view.
        answerField.postDelayed(pendingWatcherRunnable = new Runnable() {
            @Override
            public void run() {
                // The watcher is added only after the delay, while prefillAnswer runs right after
                // posting. Its setText therefore triggers no afterTextChanged, and a restored
                // answer is not reported as a new change.
                answerField.addTextChangedListener(SurveyTextQuestionFragment.this);
            }
        }, 200);

        // Check if there is a saved answer to prefill it.
        prefillAnswer(question);

    }


    /**
     * Stores the full text on every edit, including whitespace-only text, even though getAnswer
     * reports such text as null.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (question == null) {
            return;
        }
        // Set the current answer to the question
        // Trigger listeners
        question.setAnswer(editable.toString());

        if (listener != null) {
            listener.onAnswerChanged(question);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.survey_text_question;
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    protected void bindViews(View parent, Bundle savedInstanceState) {
        super.bindViews(parent, savedInstanceState);
        titleView = parent.findViewById(R.id.tvSurveyQuestionTitle);

        answerField = (EditText) parent.findViewById(R.id.etSurveyAnswer);

        final EditText answerField = this.answerField;
        if (answerField != null) {
            // The height comes from a dimension resource. The bottom margin is in raw pixels, and
            // the cast requires the field's parent to be a RelativeLayout.
            answerField.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.survey_answer_height);
            ((RelativeLayout.LayoutParams) answerField.getLayoutParams()).bottomMargin = 10;

            setupAnswerWatcher();
        }

    }

    @Override
    public String getAnswer() {
        final EditText answerField = this.answerField;
        // Whitespace-only input counts as no answer. Otherwise the untrimmed text is returned,
        // e.g. "  " gives null and " a " gives " a ".
        if (answerField == null || answerField.getText().toString().trim().equals("")) {
            return null;
        }
        return answerField.getText().toString();
    }

    /**
     * Sub classes can override the method to apply their own format to the title.
     */
    protected String formatTitle(final String title) {
        return title;
    }


    public void focusAnswer() {
        if (getActivity() != null) {
            final EditText answerField = this.answerField;
            if (answerField != null) {
                // Prompt the keyboard to show up.
                answerField.requestFocus();
                KeyboardUtils.showKeyboard(getActivity(), answerField);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain the instance for state management.
        setRetainInstance(true);

        // Read the question from the fragment arguments.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // With the instance retained, this runs once, not on each configuration change.
            question = (SurveyQuestion) arguments.getSerializable("question");
        }
    }

    @Override
    public void onDestroy() {
        // Only the fragment's own destruction clears the listener, so it survives view recreation.
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final EditText answerField = this.answerField;

        if (answerField != null) {
            // Removing the watcher stops later edits on the detached field from writing into the
            // question.
            answerField.removeTextChangedListener(this);
            if (pendingWatcherRunnable != null) { // Remove the pending runnable
                // Cancelling the delayed runnable keeps it from adding this watcher to a field
                // whose view is gone.
                answerField.removeCallbacks(pendingWatcherRunnable);
                pendingWatcherRunnable = null;
                this.answerField = null;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Allow the root view to take focus in touch mode.
        view.setFocusableInTouchMode(true);

        // Bind the question if one was provided.
        if (question != null) {
            // bindQuestion returns early unless bindViews found both the title and the answer
            // field.
            this.bindQuestion(question);
        }
    }


}
