/*
 * Runs one image-processing session per launch. It takes an image from a share intent or a picker,
 * hands it to an ImageProcessor, shows progress in a ProgressDialog and opens the finished result
 * in a viewer. Session state lives in static fields, so an instance rebuilt after a lifecycle
 * event can reattach to a processor that is still running. The processor reports back through
 * onUpdate. The dialog's buttons and its cancel all go through canceledFromProgressDialog with a
 * numeric choice, and onResume decides whether to process pendingImage or fall back to
 * chooseNextStep.
 */
package org.selvonia.painteresque;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class Painteresque extends Activity implements DeviceSdkConstants, ProgressListener {

	// things that outlive an Activity instance
	private static Settings2 prefs = null;
	/**
	 * The running processor, shared by every instance; null means nothing is in progress, which
	 * onResume relies on before starting work.
	 */
	private static ImageProcessor processor = null;
	private static ImageSource pendingImage = null;
	/**
	 * True from pickImage until onActivityResult, so onResume does not start another step while
	 * the picker is in front.
	 */
	private static boolean awaitingPicker = false;
	/**
	 * Set by showReady and cleared on any dialog choice; it turns a plain cancel into quitting and
	 * stops chooseNextStep from auto-browsing again.
	 */
	private static boolean showingReady = false;
	private static int instanceCount = 1;

	// things that must be re-allocated after destruction
	private ProgressDialog progressDialog = null;

	// for debugging
	private int instanceId = instanceCount++;

	// for memory-readout debugging
	    static final Runtime runtime = Runtime.getRuntime();


	private void debug(String s)
	{
		debugLog(instanceId, s);
	}

	// most recently opened image, and whether we are returning from the settings screen
	    static ImageSource lastImage = null;
	    /**
	     * When true on resume with nothing pending, onResume reprocesses lastImage; onResume
	     * resets it afterwards.
	     */
	    static boolean fromSettings = false;


	/**
	 * The choices are -1 quit, 0 cancel, 1 pick a new image, 2 open settings and 3 redo the last
	 * image; any other value finishes the activity.
	 */
	private void canceledFromProgressDialog(int neededChoice)
	{
		debug("CanceledFromProgressDialog()");

		// Cancelling while the dialog only shows "Ready." becomes quit; otherwise chooseNextStep
		// would rebuild the same Ready dialog.
		if (neededChoice == 0 && showingReady)
			neededChoice = -1;

		showingReady = false;
		// Any running job is cancelled and dropped before the next step, so startProcessing or
		// onResume never see a stale processor.
		if (processor != null)
		{
			processor.cancel();
			processor = null;
		}
		// The button click or cancel has already closed the dialog, so only the reference is
		// cleared and a later step builds a fresh one.
		progressDialog = null;

		if (neededChoice == 1)
		{
			pendingImage = null;
			pickImage();
		}
		else if (neededChoice == 2)
		{
			fromSettings = false;
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
		}
		else if (neededChoice == 0)
		{
			pendingImage = null;
			chooseNextStep();
		}
		else if (neededChoice == 3)
		{
			// Redo reuses lastImage as pending; with no previous image it falls back to the normal
			// next step.
			pendingImage = lastImage;
			if (pendingImage != null)
				startProcessing(pendingImage);
			else
				chooseNextStep();
		}
		else
			finish();
	}

	private void startProcessing(ImageSource image)
	{
		if (progressDialog == null)
			buildProgressDialog();
        // This activity is passed as both context and progress listener, and start() returns the
        // processor that is kept in the shared field.
        processor = new ImageProcessor(prefs, image, this, this, true, 0).start();
	}

	// --- Processor progress interface ---

	@Override
	public void onUpdate()
	{
		ImageProcessor p = processor;

		if (p == null)
		{
			debug("updateState: imProc==null -- nothing to do.");
		}
		else
		{
			float progress = p.progress;

			// A rebuilt instance has no dialog yet, so the first update after reattaching creates
			// one.
			if (progressDialog == null)
			{
				System.gc();
				buildProgressDialog();
			}

	        progressDialog.setMessage(processor.status);

			// A negative progress means the job died or was cancelled; a value below 1.0 is a
			// fraction shown as a percent (0.375 gives 37); 1.0 or more means done.
			if (progress < 0)
			{
				debug("updateState: imProc has died or been canceled.  Bailing.");
				finish();
			}
			else if (progress < 1.0)
				progressDialog.setProgress((int) (progress*100));
			else
			{
				progressDialog.dismiss();
				progressDialog = null;
				// On completion the result opens in a viewer, and clearing processor and
				// pendingImage lets onResume start the next step when the user comes back.
				if (processor.resultUri != null)
					showResult(processor.resultUri);
				else
					debug("WARNING!!! imProc progress=100% but no URI present.");
				processor = null;
				pendingImage = null;
			}
		}
	}

	// --- Android lifecycle methods ---

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Code 1 is the chooser started by pickImage; cancelling it leaves the idle Ready dialog
		// up rather than quitting.
		if (requestCode == 1)
		{
			awaitingPicker = false;
			if (resultCode == Activity.RESULT_OK)
				startNewImage(intent.getData());
			else
				showReady();	// aborted by user
        }
		else if (requestCode == 2)
		{
			awaitingPicker = false;
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle extras = intent.getExtras();
				Bitmap imageBitmap = (Bitmap) extras.get("data");
			}
			else
				finish();	// aborted by user
        }
	}

	@Override
    public void onBackPressed()
	{
		debug("!!!! onBackPressed() !!!!");
		super.onBackPressed();
		// The default back handling runs first; any running job is then cancelled.
		if (processor != null)
			processor.cancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
       	prefs = new Settings2(this);

        // A null saved state means a fresh launch; otherwise this is a rebuild and the static
        // processor may still be working.
        if (savedInstanceState == null)
        {
        	// First or new instance (not rebuilt)
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/"))
            {
                startNewImage(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            else
            {
               chooseNextStep();
            }
        }
        else
        {
        	// Rebuilt instance (after lifecycle event)
    		if (processor != null)
    		{
				// The processor is pointed at this instance again, and one forced update redraws
				// the dialog with the current progress.
				processor.attachActivity(this, this);	// for live updates
				onUpdate();  // refresh progress dialog
    		}
        }
    }

	@Override
	public void onDestroy()
	{
		debug("!!!! onDestroy() !!!!");
		super.onDestroy();
		// The dialog belongs to this instance's window, so it is dismissed here, and the processor
		// is detached so it stops calling into a destroyed activity.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (processor != null)
			processor.attachActivity(null, null);  // stop updates to this instance
		// Only on a real finish is the job cancelled and the process ended, which also discards
		// all static session state.
		if (isFinishing())
		{
			if (processor != null)
				processor.cancel();
            System.exit(0);
		}
	}

	@Override
	public void onPause()
	{
		debug("!!!! onPause() !!!!");
		super.onPause();
	}

	@Override
	public void onRestart()
	{
		debug("!!!! onRestart() !!!!");
	    super.onRestart();
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // Nothing starts while the picker is open or a job runs; otherwise a pending image, or
        // lastImage after returning from settings, is processed.
        if (!awaitingPicker && processor == null)
        {
            if (pendingImage == null && fromSettings && lastImage != null)
            {
            	pendingImage = lastImage;
            }
        	if (pendingImage != null)
        	{
                startProcessing(pendingImage);
        	}
        	else
        		chooseNextStep();
        }
        fromSettings = false;
    }

	@Override
	public void onStart()
	{
		debug("!!!! onStart() !!!!");
		super.onStart();
		// Preferences are re-read on every start so changes made on the settings screen take
		// effect.
		prefs = new Settings2(this);
	}
	@Override
	public void onStop()
	{
		debug("!!!! onStop() !!!!");
	    super.onStop();
	}

	// --- Helpers ---

	// debug output is disabled
	private static void debugLog(int instance, String s)
	{
	}

	/**
	 * A second call while a dialog exists is ignored, so callers can invoke it unconditionally.
	 */
	private void buildProgressDialog()
	{
		if (progressDialog != null)
		{
			debug("WARNING!!! buildProgressDialog() called when we already have one!??");
			return;
	    }

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Settings", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		debug("!!!! onClick(Settings) !!!!");
	    		Painteresque.this.canceledFromProgressDialog(2);
	    	}
	    });

		progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "New Image", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
    		debug("!!!! onClick(Select New Image) !!!!");
    		Painteresque.this.canceledFromProgressDialog(1);
    	}
    });

		// The negative button depends on the state at build time: "Again" when idle with a
		// previous image, "Cancel" while an image is pending, "Quit" otherwise.
		if (pendingImage == null && lastImage != null)
		{
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Again", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    	debug("!!!! onClick(Redo) !!!!");
    	    	Painteresque.this.canceledFromProgressDialog(3);
    	    }
    	});
		}
		else if (pendingImage != null)
		{
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	debug("!!!! onClick(Quit) !!!!");
	    	    	Painteresque.this.canceledFromProgressDialog(0);
	    	    }
	    	});
		}
		else
		{
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Quit", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	debug("!!!! onClick(Quit) !!!!");
	    	    	Painteresque.this.canceledFromProgressDialog(-1);
	    	    }
	    	});
		}

		// Back or cancel acts like choice 0.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	debug("!!!! onCancel() !!!!");
            	Painteresque.this.canceledFromProgressDialog(0);
            }
        });

		progressDialog.show();
	}

    private void pickImage()
    {
    	awaitingPicker = true;
    	pendingImage = null;
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.setType("image/*");
    	intent.addCategory(Intent.CATEGORY_OPENABLE);
    	// On Honeycomb and later, networked sources are excluded unless the allowNetworked setting
    	// permits them.
    	if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB && !prefs.allowNetworked)
    		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    	startActivityForResult(Intent.createChooser(intent, "Select Picture to Painteresque"), 1);
    }

    /**
     * The progress dialog doubles as the idle screen, reset to zero with a "Ready." message.
     */
    private void showReady()
    {
    	if (progressDialog == null)
    		buildProgressDialog();
        progressDialog.setMessage("Ready.");
        progressDialog.setProgress(0);
        showingReady = true;
    }

    private void startNewImage(Uri imageUri)
    {
    	if (imageUri == null)
    	{
    		debug("Bogus: startNewImage(null)");
        	Toast toast = Toast.makeText(this, "Nil (bogus) image provided", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
    		showReady();
    		return;
    	}

        // fromUri may return null; pendingImage takes the result either way, but lastImage changes
        // only on success.
        ImageSource image = ImageSource.fromUri(imageUri, this);

        pendingImage = image;

        if (image != null)
        {
        	lastImage = image;
        	startProcessing(image);
        }
        else
        {
	        debug("ImageInfo.get() returned NULL!  Giving up.");
	    	Toast toast = Toast.makeText(this, "Sorry, unable to open that image", Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	        showReady();
        }
    }

    private void chooseNextStep()
    {
    	// Auto-browse opens the picker only while idle is not showing and no image has been opened
    	// yet; otherwise the Ready dialog appears.
    	if (prefs.autoBrowse && !showingReady && lastImage == null)
    		pickImage();
    	else
    		showReady();
    }

    private void showResult(Uri imageUri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri, "image/*");
        startActivity(intent);
    }
}
