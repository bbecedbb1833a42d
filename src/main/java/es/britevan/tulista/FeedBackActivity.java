/*
 * Collects a star rating and free-text feedback and passes them to an email app. sendFeedBackClick
 * first checks for at least one star, then for a trimmed comment of at least ten characters. It
 * then appends the "best" and "worst" fields and calls sendFeedback, which builds an ACTION_SEND
 * intent with the rating in its subject and opens a chooser. The activity finishes after that call
 * even when no email app was found and only the toast was shown.
 */
package es.britevan.tulista;

import app.shoplist.text.ActivityUtils;
import app.shoppinglist.Animations;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

public class FeedBackActivity extends Activity {

    /**
     * Static and false, so the log line in sendFeedback is skipped unless this flag is changed.
     */
    private static boolean debugEnabled = false;

    private void sendFeedback(float rating, String content)
    {
        if(debugEnabled)
            Log.d("FeedBackActivity","loading mail client");
        Intent i = new Intent(Intent.ACTION_SEND);

        // MIME type of an email message, so the chooser lists apps that handle that type.
        i.setType("message/rfc822");

        String [] emails = new String[1];
        emails[0] = "feedback@mail.example";

        i.putExtra(Intent.EXTRA_EMAIL, emails);

        // One decimal place, so 3.5 stars gives "[TuLista] Feedback [3.5]". String.format uses the
        // default locale, so the separator may be a comma.
        i.putExtra(Intent.EXTRA_SUBJECT,String.format("[TuLista] Feedback [%.1f]",rating));

        i.putExtra(Intent.EXTRA_TEXT   , content);
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));

        } catch (ActivityNotFoundException ex) {
            ActivityUtils.showShortToast("There are no email clients installed.", this);
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_feedback);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    public void sendFeedBackClick(View v)
    {
        RatingBar calificacion = (RatingBar) findViewById(ResourceId.feedback_rating);       // Calification
        EditText comentario = (EditText) findViewById(ResourceId.feedback_comment);           // Comment
        TextView validationText = (TextView) findViewById(ResourceId.feedback_validation);       // Error label

        float numEstrellas = calificacion.getRating(); // Stars
        String comment = comentario.getText().toString().trim();    // Trimmed comment

        // An untouched RatingBar reports 0. A half star, 0.5, is also rejected. Only a toast is
        // shown here, and the validation label is left as it was.
        if(numEstrellas<1)
        {
            Toast toast = Toast.makeText(this, getString(StringRes.feedback_rating_required), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // Checked after trimming. "  ok  " has length 2 and gets the too-short text, while a field
        // holding only spaces gets the empty text.
        if(comment.length()<10)
        {
            if(comment.length()==0) {
                // No input at all
                validationText.setText(getString(StringRes.feedback_comment_error)+" "+getString(StringRes.feedback_comment_empty));
            } else {
                validationText.setText(getString(StringRes.feedback_comment_error)+" "+getString(StringRes.feedback_comment_too_short));
            }
            validationText.startAnimation(AnimationUtils.loadAnimation(this, Animations.shake));

            return;
        }

        EditText lo_mejor = (EditText) findViewById(ResourceId.feedback_best);
        EditText lo_peor = (EditText) findViewById(ResourceId.feedback_worst);

        // The best and worst fields are neither trimmed nor required. Their labels are appended
        // even when the fields are empty.
        comment +="\n\n [The Best]: "+lo_mejor.getText().toString();
        comment +="\n\n [The Worst]: "+lo_peor.getText().toString();
        comment +="\n";

        this.sendFeedback(numEstrellas,comment);
        finish();

    }
}
