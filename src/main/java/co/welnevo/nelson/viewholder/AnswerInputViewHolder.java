/*
 * Shows one editable answer row and reports edits back by adapter position: each text change sends
 * the whole current text through onAnswerChanged, and the keyboard's Done action sends
 * onAnswerSubmitted. The listener holds the answers; binding only reads the Tag's name.
 */
package co.welnevo.nelson.viewholder;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Tag;

public class AnswerInputViewHolder extends BaseViewHolder {

    private final EditText answerInput;
    private final AnswerListener listener;

    public interface AnswerListener {
        void onAnswerChanged(String answer, int position);
        void onAnswerSubmitted(int position);
    }

    public AnswerInputViewHolder(View itemView, final AnswerListener listener) {
        super(itemView);
        this.listener = listener;
        answerInput = (EditText) itemView.findViewById(R.id.answer_input);
        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reports the full text, not just the changed range, with getPosition() read at
                // the moment of the edit.
                listener.onAnswerChanged(charSequence.toString(), getPosition());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only IME_ACTION_DONE counts as a submit; returning false for other actions
                // leaves them to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onAnswerSubmitted(getPosition());
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void bind(Object object) {
        bindAnswer((Tag) object);
    }

    public void bindAnswer(Tag answer) {
        // Setting the text also fires the TextWatcher above, so each bind reports the bound name
        // back through onAnswerChanged.
        answerInput.setText(answer.getName());
    }
}
