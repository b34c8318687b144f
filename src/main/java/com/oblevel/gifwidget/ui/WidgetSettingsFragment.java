package com.oblevel.gifwidget.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.anim.DecodeException;
import com.oblevel.gifwidget.gif.DecodedAnimation;
import com.oblevel.gifwidget.gif.GifUtils;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shows a quality choice for one file and previews the decoded animation at that quality, then
 * hands the accepted quality to the host activity.
 */
public class WidgetSettingsFragment extends Fragment {

    /**
     * The file to create a widget from.
     */
    private File selectedFile;

    /**
     * The currently selected quality for the widget.
     */
    private WidgetQuality selectedQuality;

    /**
     * Stores references to each of the quality radio buttons so they can be tracked by quality type.
     */
    private Map<WidgetQuality, RadioButton> qualityButtons;

    /**
     * Reference to the create button.
     */
    private Button createButton;

    /**
     * Preview image.
     */
    private ImageView previewImageView;

    /**
     * The currently running decoder task, if any.
     */
    private GifDecoderTask gifDecoderTask;

    /**
     * The listener for user interaction.
     */
    private WidgetSettingsFragmentListener listener;

    /**
     * Creates an instance of WidgetSettingsFragment configured with the given file.
     * @param selectedFile  The file the widget will use.
     * @return An instance of WidgetSettingsFragment.
     */
    public static WidgetSettingsFragment newInstance(File selectedFile) {
        Bundle arguments = new Bundle();
        // The file goes into the arguments bundle so it is still there when the system recreates
        // the fragment; onCreate reads it back under the same "file" key.
        arguments.putSerializable("file", selectedFile);

        WidgetSettingsFragment result = new WidgetSettingsFragment();
        result.setArguments(arguments);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Fetch the selected file
        selectedFile = (File)getArguments().getSerializable("file");

        // This must match the button checked in onCreateView, so the first preview and an
        // immediate create both use LOW.
        selectedQuality = WidgetQuality.LOW;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // A cancelled AsyncTask does not run onPostExecute, so the preview view is not touched
        // after the fragment is destroyed.
        if (gifDecoderTask != null){
            Log.d("gifwidget", "cancelling decoding task");
            gifDecoderTask.cancel(true);
            gifDecoderTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_settings, container, false);

        createButton = view.findViewById(R.id.create_widget_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createClicked();
            }
        });

        previewImageView = view.findViewById(R.id.preview_image_view);
        previewImageView.setImageResource(R.drawable.gifwidget_loading_512);

        qualityButtons = new EnumMap<WidgetQuality, RadioButton>(WidgetQuality.class);

        qualityButtons.put(WidgetQuality.LOW, view.findViewById(R.id.quality_radio_lo));
        qualityButtons.put(WidgetQuality.MEDIUM, view.findViewById(R.id.quality_radio_me));
        qualityButtons.put(WidgetQuality.HIGH, view.findViewById(R.id.quality_radio_hi));
        qualityButtons.put(WidgetQuality.SOURCE, view.findViewById(R.id.quality_radio_src));

        for (final Map.Entry<WidgetQuality, RadioButton> entry : qualityButtons.entrySet()){
            final WidgetQuality selected = entry.getKey();
            entry.getValue().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a button that ends up checked counts as a selection. Tapping the
                    // already checked button selects the same quality again and starts a new
                    // decode.
                    if (((RadioButton)v).isChecked()) {
                        selectQuality(selected);
                    }
                }
            });
        }

        // setChecked does not fire the click listeners, so this only syncs the buttons with
        // selectedQuality; the next line starts the first decode.
        qualityButtons.get(WidgetQuality.LOW).setChecked(true);

        updatePreview();

        return view;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // The host activity must implement WidgetSettingsFragmentListener, or this cast throws
        // ClassCastException on attach.
        listener = (WidgetSettingsFragmentListener)context;
    }

    /**
     * Accept the settings from the user and pass them to the listener.
     */
    private void createClicked(){
        listener.onAcceptSettings(selectedQuality);
    }

    /**
     * Handle a quality being selected.
     * @param selected  The quality that's selected.
     */
    private void selectQuality(WidgetQuality selected){
        // The buttons are handled one by one here, so this loop makes them exclusive by unchecking
        // every button except the selected one.
        for (Map.Entry<WidgetQuality, RadioButton> entry : qualityButtons.entrySet()){
            entry.getValue().setChecked(selected == entry.getKey());
        }

        selectedQuality = selected;
        updatePreview();
    }

    /**
     * Show the busy icon while decoding in the background.
     */
    private void updatePreview(){
        previewImageView.setImageResource(R.drawable.gifwidget_loading_512);
        // The field holds only the most recent task, and that is the one onDestroy cancels.
        gifDecoderTask = new GifDecoderTask(getActivity());
        gifDecoderTask.execute(new WidgetConfiguration(selectedFile, selectedQuality));
    }

    /**
     * Handle the completion of the decoding task.
     * @param decodedAnimation  The result.
     */
    private void updatePreview(DecodedAnimation decodedAnimation){
        AnimationDrawable animationDrawable = GifUtils.createAnimationDrawable(getActivity(), decodedAnimation);
        previewImageView.setImageDrawable(animationDrawable);
        // An AnimationDrawable does not animate until start is called.
        animationDrawable.start();
    }

    interface WidgetSettingsFragmentListener {
        /**
         * This callback is called when the user accepts the settings.
         *
         * @param quality The final quality that will be used to generate the widget.
         */
        void onAcceptSettings(WidgetQuality quality);
    }

    /**
     * Asynchronously decode the given gif and update the preview image, or switch
     * to an error image if the decoding fails.
     */
    private class GifDecoderTask extends AsyncTask<WidgetConfiguration, Integer, DecodedAnimation> {

        private final Context context;

        private GifDecoderTask(Context context){
            this.context = context;
        }

        @Override
        protected DecodedAnimation doInBackground(WidgetConfiguration... configurations) {
            try {
                return GifUtils.decodeAnimation(configurations[0], context);
            } catch (DecodeException ex){
                return null;
            }
        }

        @Override
        protected void onPostExecute(DecodedAnimation decoded) {
            // Clearing the field means onDestroy does not try to cancel a task that has already
            // finished. A newer task in the field is left for onDestroy to cancel.
            if (gifDecoderTask == this) {
                gifDecoderTask = null;
            }
            if (decoded != null) {
                updatePreview(decoded);
            } else {
                previewImageView.setImageResource(R.drawable.gifwidget_error_512);
            }
        }
    }
}
