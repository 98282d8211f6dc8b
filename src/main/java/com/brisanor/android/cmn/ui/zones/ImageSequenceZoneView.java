/*
 * A zone view that shows one image at a time from an ordered list of image files and picks which
 * one from drag distance along a configured axis or from device tilt read from the accelerometer
 * and, when present, the compass. Both touch and sensor input end in setCurrentIndex, which wraps
 * or clamps the index, decodes that file downsampled to the view size and hides the status bar. A
 * second finger hands touch events to a scale detector whose pinch asks the listener to zoom; the
 * zoom callbacks then swap action bar state that initControls saves and restoreControls puts back.
 * Sensor readings are merged so that at most one image update is queued per animation frame.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ZoomManager.IZoom so a zoom manager can hand in a Zoomer and drive onZoomStart and
 * onZoomEnd; getToucDelegate returns this view itself.
 */
public class ImageSequenceZoneView extends ZoneView implements ZoomManager.IZoom
{
    // ===========================================================
	// Constants
	// ===========================================================

	private static final String TAG = "ImageSequenceZoneView";
	
	// ===========================================================
	// Fields
	// ===========================================================
	
    private static final Logger logger = LoggerFactory.getLogger(ImageSequenceZoneView.class);
        
    /**
     * Set only by initAccelerometer; while null, onPause, onResume and clear skip all listener
     * work.
     */
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mCompass;
    /**
     * Latest readings stored by onSensorChanged; with both arrays set, updateImageFromSensorData
     * uses the compass orientation path, and with only this one it uses the raw accelerometer
     * path.
     */
    private float[] mAccelerometerValues;
    private float[] mMagneticFieldValues;
    
    /**
     * Reused for both decode passes in setBitmapByIndex; clear cancels any decode running through
     * it and drops it.
     */
    private BitmapFactory.Options mBitmapOptions;
    
    private ImageView mImage;
    /**
     * Drag-axis coordinate where the current image was anchored; it moves only in whole steps, so
     * leftover finger movement carries over to the next move event.
     */
    private int mLastMotion;
    /**
     * Drag distance since the anchor; zeroed on up or cancel, and read by canScrollHorizontally
     * and canScrollVertically.
     */
    private int mDelta;
    /**
     * Pixels of drag per image, set in onMeasure and never below the touch slop.
     */
    private int mDraggingStep;
    
    private ZoomManager.Zoomer mZoomer;
    // 1 = zoomed in, 2 = zoomed out
    private int mZoomType = ZoomManager.ZOOM_OUT;
    
    /**
     * True between onZoomStart and onZoomEnd; pinches request no new zoom while it is set.
     */
    private boolean isAnimation = false;
    
    // Action Bar
    private ActionBar mActionBar;
    /**
     * Action bar options and title saved by initControls so restoreControls can put them back.
     */
    private int actionBarDisplayOptions;
    private String actionBarTitle;
    private boolean mActionBarVisibility = false;
    
    // Scale Gesture
    protected ScaleGestureDetector mScaleGestureDetector;
    /**
     * Set when a second pointer lands inside the view; until up or cancel, touch events go only to
     * the scale detector.
     */
    private boolean mAllowScaleFlag = false;
    
    // Sensors
  	private float[] linearAcceleration;
  	private float mAccelerateLastValue;
  	private float mAccelerateStep;
  	private float mAccelerateDelta;
    
    // State
    private int mCurrentIndex = 0;
    
    // ===========================================================
	// Constructors
	// ===========================================================

	public ImageSequenceZoneView(Context context) 
	{
		super(context);
	}

	// ===========================================================
	// Methods
	// ===========================================================
	
	public void setZoomType(int zoomType)
	{		
		// Single taps and pinches branch on this value, so it must follow the zoom callbacks.
		mZoomType = zoomType;
	}
	
	/**
	 * Returns the requested index minus the old one, not the index actually applied, so a drag
	 * past a fixed end still advances its anchor and the extra movement is absorbed instead of
	 * building up.
	 */
	public int setCurrentIndex(int index)
	{	
		// Assumes the configured data is an ImageSequenceVO, as every cast in this view does.
		ImageSequenceVO entry = (ImageSequenceVO)getData();
		int requestedIndex = index;
		
		if(entry.continuous)
        {
			// Wraps around both ends; with 10 images, -1 becomes 9 and 10 becomes 0.
			index = modulo(index, entry.images.size());
        }
		else
		{	
			// Without wrapping the index is clamped to 0..size-1; with 10 images, 12 becomes 9.
			if(index < 0)
			{
				index = 0;
			}
			else if(index > (entry.images.size() - 1))
			{
				index = entry.images.size() - 1;
			}
        }
		
		// Delta of the requested (not clamped) index
		int delta = requestedIndex - mCurrentIndex;
		// After clear this was -1, so the first delta is measured from -1.
		mCurrentIndex = index;
		
		// Set Image
		setBitmapByIndex(mCurrentIndex);
		// Does nothing until initControls has captured the action bar.
		hideControls();
		
		return delta;
	}
		
	/**
	 * Called from onZoomEnd for any zoom type other than 2; saves the action bar state before
	 * changing it, so restoreControls must run after it to undo it.
	 */
	public void initControls()
	{		
		// The context must be an AppCompatActivity; any other context makes this cast throw.
		AppCompatActivity activity = (AppCompatActivity)getContext();
		
		if(activity == null)
		{
			return;
		}
				
		mActionBar = activity.getSupportActionBar();
		
		if(mActionBar == null)
		{
			return;
		}
				
		// Save state
		actionBarDisplayOptions = mActionBar.getDisplayOptions();
		
		// Saved only when present; otherwise a title saved by an earlier call stays in the field.
		if(mActionBar.getTitle() != null)
		{
			actionBarTitle = mActionBar.getTitle().toString();
		}
		
		// Set state
		ImageSequenceVO entry = (ImageSequenceVO)getData();
		
		if(entry != null && entry.title != null)
		{
			mActionBar.setTitle(entry.title);
		}
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		// Runs after mActionBar is set, so the status bar really hides.
		hideControls();
	}
	
	/**
	 * Called from onZoomEnd for zoom type 2.
	 */
	public void restoreControls()
	{
		AppCompatActivity activity = (AppCompatActivity)getContext();
		
		if(activity == null)
		{
			return;
		}
		
		ActionBar actionBar = activity.getSupportActionBar();
		
		if(actionBar != null)
		{
			// Drops any custom view before the saved options are applied again.
			actionBar.setCustomView(null);
			// If initControls never reached its save step, this field still holds its default 0.
			actionBar.setDisplayOptions(actionBarDisplayOptions);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			
			if(actionBarTitle != null)
			{
				actionBar.setTitle(actionBarTitle);
			}
		}	
	}
	
	@Override
	public void onPause()
	{
		// Listeners come off while paused; onResume registers again only the sensors found by
		// initAccelerometer.
		if(mSensorManager != null)
        {
            mSensorManager.unregisterListener(sensorOrientationListener);
        }
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		// Runs only when initAccelerometer has set mSensorManager.
		super.onResume();
		
		// Register sensor listener
	  	if(mSensorManager != null)
	  	{
	  		if(mAccelerometer != null)
	  		{  		
	  			mSensorManager.registerListener(sensorOrientationListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	  		}
		
	  		if(mCompass != null)
	  		{
	  			mSensorManager.registerListener(sensorOrientationListener, mCompass, SensorManager.SENSOR_DELAY_NORMAL);
	  		}
	  	}
	}
	
	@Override
	public void configure(IEntry data, FrameVO frameEntry)
	{
		super.configure(data, frameEntry);
		
		ImageSequenceVO imageSequenceEntry = (ImageSequenceVO)data;
		
		if(imageSequenceEntry.accelerometerEnabled)
		{
			// Registers listeners straight away, before any onResume.
			initAccelerometer();
		}
		
		if(imageSequenceEntry.onStage)
		{
			// Only on-stage entries get a scale detector and an image view; off-stage, mImage
			// stays null and setBitmapByIndex returns early.
			mScaleGestureDetector = instantiateScaleGestureDetector();
			addImage(imageSequenceEntry);
			// The initial index goes through the same wrap or clamp as any other request.
			setCurrentIndex(imageSequenceEntry.initialIndex);
		}
	}
	
	@Override
	public void clear()
	{
		super.clear();
		
		if(mImage != null)
		{
			// Releases the bitmap before the view is detached.
			mImage.setImageBitmap(null);
			removeView(mImage);
			mImage = null;
		}
		
		if(mBitmapOptions != null)
		{
			// Cancels a decode that may still be running with these options.
			mBitmapOptions.requestCancelDecode();
			mBitmapOptions = null;
		}
		
		if(mZoomer != null)
		{
			mZoomer.clear();
			mZoomer = null;
		}
		
		if(mSensorManager != null)
        {
            mSensorManager.unregisterListener(sensorOrientationListener);
        }
        
        mSensorManager = null;
        mAccelerometer = null;
        mCompass = null;
        mAccelerometerValues = null;
        mMagneticFieldValues = null;
        
        mAllowScaleFlag = false;
        
        // -1 marks no image chosen; see setCurrentIndex.
        mCurrentIndex = -1;
        mDelta = 0;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		// Basic gestire (tap/longpress)
		if(mGestureDetector != null)
		{
			// The tap detector sees every event first, even those then taken by scaling.
			mGestureDetector.onTouchEvent(motionEvent);
		}
		
		// Masking strips the pointer index bits so multi-touch actions match the cases below.
		int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
		
		// While scaling, events skip the drag logic entirely.
		if(action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP && mAllowScaleFlag && mScaleGestureDetector != null)
		{
			// disallow parent interception (ViewPager swipe) while scaling pictures
			return mScaleGestureDetector.onTouchEvent(motionEvent);
		}
		
		// Drag
		switch (action)
		{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Resets drag and scale state so the next gesture starts fresh and the canScroll
				// checks return false.
				mDelta = 0;
				mAllowScaleFlag = false;
				mLastMotion = 0;
				return false;
			case MotionEvent.ACTION_POINTER_DOWN:
	            int index = motionEvent.getActionIndex();
	            int x = (int) motionEvent.getX(index);
	            int y = (int) motionEvent.getY(index);
	            int width = getMeasuredWidth();
	            int height = getMeasuredHeight();
	            // A second pointer on or outside the edges is ignored and does not start scaling.
	            if(x <= 0 || x >= width || y <=0 || y >= height) 
	            {
	                return false;
	            }
	            requestParentDisallowInterceptTouchEvent(true);
	            mAllowScaleFlag = true;
	            // disallow iterception for scale gesture
	            return mScaleGestureDetector != null ? mScaleGestureDetector.onTouchEvent(motionEvent) : false;
			case MotionEvent.ACTION_DOWN:
				// Set position
				mLastMotion = getMotionPointFromDirection(motionEvent, getImageSequenceData().direction);
				// Returning true on down is needed to receive the move events that follow.
				return true;
			case MotionEvent.ACTION_MOVE:
				// accelerometer enabled
				if(getImageSequenceData().accelerometerEnabled)
				{
					// In tilt mode drags never change the image.
					return false;
				}
				
				// Delta distance
				mDelta = getMotionPointFromDirection(motionEvent, getImageSequenceData().direction) - mLastMotion;
				// The division is integer and truncates toward zero; with a 40 px step, mDelta 90
				// gives 2 and -90 gives -2.
				int numberOfImagesToSkip = Math.round(mDelta / mDraggingStep);
				int indexDelta = setCurrentIndex(mCurrentIndex + numberOfImagesToSkip);
				// Moves the anchor by whole steps only: from 100 with two 40 px steps it becomes
				// 180, so the 10 px left over counts toward the next step.
				mLastMotion = mLastMotion + (indexDelta * mDraggingStep);
				return true;
		}
		
		// Other actions, such as a pointer going up, are still consumed.
		return true;
	}
	
	@Override
	public boolean canScrollHorizontally(int direction) 
	{
		// Returns true only during an on-stage horizontal drag that has moved more than 5 px, so a
		// parent that asks children before scrolling leaves the gesture to this view.
		if(getImageSequenceData().accelerometerEnabled)
		{
			return false;
		}
		// YES = Parent Views MUST NOT INTERCEPT Events (conflicting gesture)
		else if((Math.abs(mDelta) > 5) && getImageSequenceData().onStage && getImageSequenceData().direction.equalsIgnoreCase("horizontal"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean canScrollVertically(int direction) 
	{		
		// Vertical twin of canScrollHorizontally, with the same 5 px threshold.
		if(getImageSequenceData().accelerometerEnabled)
		{
			return false;
		}
		else if((Math.abs(mDelta) > 5) && getImageSequenceData().onStage && getImageSequenceData().direction.equalsIgnoreCase("vertical"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// ---------------------------------------
	// UTILS
	// --------------------------------------
	
	protected int modulo(int a, int b) 
    {
        int r = a % b;
        // Keeps the result in 0..b-1 for negative a: -3 % 10 is -3, which becomes 7.
        return (r < 0) ? r + b : r;
    }
	
	protected int getMotionPointFromDirection(MotionEvent motionEvent, String direction)
	{
		int motionPoint = 0;
		
		// Any other direction value gives 0 for every event, so drags never change the image.
		if(direction.equalsIgnoreCase("horizontal"))
		{
			motionPoint = (int)motionEvent.getX();
		}
		else if(direction.equalsIgnoreCase("vertical"))
		{
			motionPoint = (int)motionEvent.getY();
		}
		
		return motionPoint;
	}
	
	protected void hideControls()
	{
		if(mActionBar == null)
		{
			return;
		}
		
		// Acts on the status bar through WindowAppearanceUtil and records the state for
		// toggleControls.
		WindowAppearanceUtil.hideStatusBar(getContext());    
		mActionBarVisibility = false;
	}
	
	protected void showControls()
	{
		if(mActionBar == null)
		{
			return;
		}
		
		WindowAppearanceUtil.showStatusBar(getContext());
		mActionBarVisibility = true;
	}
	
	protected ImageSequenceVO getImageSequenceData()
	{
		return (ImageSequenceVO)getData();
	}
	
	protected void toggleControls()
	{
		if(mActionBarVisibility)
		{
			hideControls();
		}
		else
		{
			showControls();
		}
	}
	    
	// ---------------------------------------
	// HOOKS
	// --------------------------------------
	protected ScaleGestureDetector instantiateScaleGestureDetector()
    {
        // Hook that subclasses can override to supply their own scale listener.
        return new ScaleGestureDetector(getContext(), new InteractiveGalleryViewScaleGestureListener());
    }
	
	@Override
	protected InteractiveViewGestureListener instantiateGestureListener()
	{
		return new ImageSequenceGestureListener();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(getData() != null)
		{
			if(getImageSequenceData().direction.equalsIgnoreCase("horizontal"))
			{
				// Spreads the whole list over the width: 1080 px and 36 images give 30 px per
				// image.
				mDraggingStep = getMeasuredWidth() / getImageSequenceData().images.size();
			}
			else if(getImageSequenceData().direction.equalsIgnoreCase("vertical"))
			{
				// Vertical drags use half the height: 1920 px and 36 images give 26 px per image.
				mDraggingStep = (getMeasuredHeight() / 2) / getImageSequenceData().images.size();
			}
			
			int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Keeps the step at least the touch slop; with a slop of 32 px, 26 becomes 32.
			mDraggingStep = mDraggingStep > touchSlop ? mDraggingStep : touchSlop;
		}
	}
	
	protected void addImage(ImageSequenceVO entry)
	{
		// The image view is reused between calls.
		if(mImage == null)
		{
			mImage = new ImageView(getContext());
		}
		
		mImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Index 0 puts the image beneath any children added later.
		addView(mImage, 0);
	}
	
	/**
	 * Decodes in two passes with the shared options: bounds only, then pixels at a sample size
	 * fitted to the measured view.
	 */
	protected void setBitmapByIndex(int index)
	{
		if(mImage == null)
		{
			return;
		}
		
		ImageSequenceVO entry = (ImageSequenceVO)getData();
		
		if(entry == null)
		{
			return;
		}
		
		Bitmap bitmap = null;
		
		if(mBitmapOptions == null)
			mBitmapOptions = new BitmapFactory.Options();
		
		// A missing file leaves bitmap null, which clears the image.
		File file = new File(entry.images.get(index).src);
		
		if(file.exists())
		{
			try
			{
				mBitmapOptions.inJustDecodeBounds = true;
				// With inJustDecodeBounds this pass returns null and only fills outWidth and
				// outHeight.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), mBitmapOptions);
				
				int viewWidth = getMeasuredWidth();
				int viewHeight = getMeasuredHeight();
					
				int widthRatio = Math.round((float) mBitmapOptions.outWidth / viewWidth);
				int heightRatio = Math.round((float) mBitmapOptions.outHeight / viewHeight);
				// Takes the larger rounded ratio: a 3000x1000 image in a 1080x1920 view gives 3
				// and 1, so 3.
				int inSampleSize = Math.max(widthRatio, heightRatio);
				
			    // An unmeasured view makes the ratios above meaningless, so it decodes at full
			    // size.
			    if(viewWidth <= 0 && viewHeight <= 0)
			    {
			    	inSampleSize = 1;
			    }
			    
			    // Sample size is still 1, verify no more than 2K
			    if(inSampleSize == 1 && (mBitmapOptions.outWidth > 2048 || mBitmapOptions.outHeight > 2050))
			    {
			    	inSampleSize = 2;
			    }
			    
				mBitmapOptions.inSampleSize = inSampleSize;				
				mBitmapOptions.inJustDecodeBounds = false;
				// Second pass decodes the pixels at the chosen sample size.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), mBitmapOptions);
			}
			catch (OutOfMemoryError oom) 
			{
				// After a failed decode bitmap is still null, so the image is cleared, not left
				// stale.
				logger.error("While loading thumb throw OutOfMemory!", oom);
			}
		}
		// Set
		mImage.setImageBitmap(bitmap);
	}
	
	@Override
	protected int getDoubleIconResources()
	{
		// Off-stage entries show a touch icon; on-stage ones show a swipe icon for their
		// direction, or a generic one for any other value.
		ImageSequenceVO entry = this.getImageSequenceData();
		
		if(!entry.onStage)
		{
        	return ResourcesUtil.getResId(getContext(), "touch_icon_double", ResourcesUtil.Type.DRAWABLE);
		}
		else
		{
			if(entry.direction.equalsIgnoreCase("horizontal"))
	        {
	        	return ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon_double", ResourcesUtil.Type.DRAWABLE);
	        }
	        else if(entry.direction.equalsIgnoreCase("vertical"))
	        {
	        	return ResourcesUtil.getResId(getContext(), "swipe_vertical_icon_double", ResourcesUtil.Type.DRAWABLE);
	        }
	        else
	        {
	        	return ResourcesUtil.getResId(getContext(), "swipe_icon_double", ResourcesUtil.Type.DRAWABLE);
	        }
		}	
	}
	
	@Override
	protected int getNormalIconResources()
	{
		// Same choice as getDoubleIconResources, using the icon names without the double suffix.
		ImageSequenceVO entry = this.getImageSequenceData();
		
		if(!entry.onStage)
		{
        	return ResourcesUtil.getResId(getContext(), "touch_icon", ResourcesUtil.Type.DRAWABLE);
		}
		else
		{
			if(entry.direction.equalsIgnoreCase("horizontal"))
	        {
	        	return ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon", ResourcesUtil.Type.DRAWABLE);
	        }
	        else if(entry.direction.equalsIgnoreCase("vertical"))
	        {
	        	return ResourcesUtil.getResId(getContext(), "swipe_vertical_icon", ResourcesUtil.Type.DRAWABLE);
	        }
	        else
	        {
	        	return ResourcesUtil.getResId(getContext(), "swipe_icon", ResourcesUtil.Type.DRAWABLE);
	        }
		}	
	}
	
	@Override
	protected void layoutIcon(int width, int height)
	{
		super.layoutIcon(width, height);
		
		if(mIconView != null)
		{
			// Puts the icon in the bottom-right corner by subtracting its size from the view size.
			mIconView.setX(width - mIconSize.x);
			mIconView.setY(height - mIconSize.y);
		}
	}
	
	// -----------------------------------
	// Accelerometer
	// ------------------------------------
	
	private boolean mSensorRunnablePosted;
	private Runnable mSensorRunnable;
	
	protected void initAccelerometer()
	{
		// Clears the posted flag after the update so the next sensor event can queue another one.
		this.mSensorRunnable = new Runnable()
		{
			@Override
			public void run() 
			{	
				ImageSequenceZoneView.this.updateImageFromSensorData();
				ImageSequenceZoneView.this.mSensorRunnablePosted = false;
			}
		};
		
		// Obtain references to the SensorManager and Accelerometer
		mSensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		
		// Either sensor may be absent; null sensors are never registered, and without a compass
		// the accelerometer alone drives updates.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		if(mAccelerometer != null)
		{
			mSensorManager.registerListener(sensorOrientationListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		if(mCompass != null)
		{
			mSensorManager.registerListener(sensorOrientationListener, mCompass, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	protected void updateImageFromSensorData()
	{
		float ratio = 0;
		// Read on every update so axis choice and sign follow the current screen rotation.
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		
		// Acceleromer nad compass
		if((mAccelerometerValues != null) && (mMagneticFieldValues != null) && (getImageSequenceData() != null))
		{
			float[] rotationMatrix = new float[9];
			// Rotation matrix and orientation angles in radians, converted below with 180 / 3.14.
			SensorManager.getRotationMatrix(rotationMatrix, null, mAccelerometerValues, mMagneticFieldValues);
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotationMatrix, orientation);
			
			float yValue = 0;		
			
			// Uses the roll angle in portrait rotations and the pitch angle in landscape ones,
			// flipping sign for 90 and 180.
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			{
				// Y-values of compass and accelerometer change
				yValue = orientation[2] * 180 / 3.14f;
			}
			else
			{
				yValue = orientation[1] * 180 / 3.14f;
			}
			
			if(rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_90)
			{
			  yValue = -yValue;
			}
			
			// Taken with its sign, this is yValue / 20, so 20 degrees of tilt moves through the
			// whole list.
			ratio = Math.abs(yValue) / 20f;
			
			if(yValue < 0)
			{
				ratio = -ratio;
			}
			
			// With 10 images, initialIndex 0 and 5 degrees: ratio 0.25 gives round(2.5) = 3; at -5
			// degrees round(-2.5) = -2, then wrapped to 8 or clamped to 0.
			final int index = getImageSequenceData().initialIndex + (Math.round(ratio * getImageSequenceData().images.size()));		    
			setCurrentIndex(index);
		}
		
		else if(mAccelerometerValues != null && getImageSequenceData() != null)
		{
			float xValue = 0;		
			
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			{
				// X-values of compass and accelerometer change
				xValue = mAccelerometerValues[0] * 180 / 3.14f;
			}
			else
			{
				// Without a compass, a raw accelerometer axis goes through the same factor; a
				// reading of 2 becomes about 114.6 before the sign flip.
				xValue = mAccelerometerValues[1] * 180 / 3.14f;
			}
			
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
			{
			  xValue = -xValue;
			}
			
			// Divided by 200, so 114.6 gives a ratio near 0.57 of the list size, offset from
			// initialIndex below.
			ratio = Math.abs(xValue) / 200f;
			
			if(xValue < 0)
			{
				ratio = -ratio;
			}
			
			final int index = getImageSequenceData().initialIndex + (Math.round(ratio * getImageSequenceData().images.size()));
		    
			setCurrentIndex(index);
		}
	}
	
	/**
	 * Stores each reading and queues at most one update per animation frame.
	 */
	private SensorEventListener sensorOrientationListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event) 
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
            {
                mAccelerometerValues = event.values;
            } 
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) 
            {
                mMagneticFieldValues = event.values;
            }
            
            // Waits for a compass reading only when a compass exists.
            if((mAccelerometerValues != null) && ((mMagneticFieldValues != null) || mCompass == null))
            {
        		if(!mSensorRunnablePosted)
        		{
        			// Set before posting so events arriving before the frame queue nothing more.
        			mSensorRunnablePosted = true;
        			
        			ViewCompat.postOnAnimation(ImageSequenceZoneView.this, mSensorRunnable);
        		}
            }
        }

        // Accuracy changes are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            
        }
    };
	
	// ===========================================================
	// Zoom
	// ===========================================================
	
	private ImageSequenceZoneView mInstance = this;
	
	protected static final int MESSAGE_UPDATE_IMAGE = 1;
	
	@Override
	public void setZoomer(ZoomManager.Zoomer zoomer) 
	{
		mZoomer = zoomer;
	}

	@Override
	public ZoomManager.Zoomer getZoomer() 
	{
		return mZoomer;
	}

	@Override
	public void onZoomStart(int zoomType) 
	{
		// Blocks new pinch zoom requests until onZoomEnd.
		isAnimation = true;
		setZoomType(zoomType);
		
		if(mImage != null)
		{
			hideControls();
		}
		
		// Type 1 hides the icon; type 2 makes the background transparent.
		if(zoomType == 1)
		{
			if(mIconView != null)
			{
				mIconView.setVisibility(View.GONE);
			}
		}
		else if(zoomType == 2)
		{
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void onZoomProgress(int zoomType, float value) 
	{
		
	}

	@Override
	public void onZoomEnd(int zoomType) 
	{
		isAnimation = false;
		setZoomType(zoomType);
		
		// Type 2 restores the saved action bar and shows the icon; any other type sets up the
		// action bar again, and type 1 also sets a black background.
		if(zoomType == 2)
		{
			restoreControls();
		}
		else
		{
			initControls();
		}
		
		if(zoomType == 2)
		{
			if(mIconView != null)
			{
				mIconView.setVisibility(View.VISIBLE);
			}
		}
		else if(zoomType == 1)
		{
			setBackgroundColor(Color.BLACK);
		}
	}
	
	@Override
	public View getToucDelegate() 
	{
		// The view itself receives the touches during zoom.
		return this;
	}
	
	// ===========================================================
	// Helper Classes
	// ===========================================================
	
	class ImageSequenceGestureListener extends ZoneView.InteractiveViewGestureListener
	{	
		@Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
			// The check and the cast both use OnImageSequenceListener.
			// Off-stage taps report selection, and the zoom state then decides between toggling
			// controls and posting a page tap.
			if(onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnImageSequenceListener && !((ImageSequenceVO)getData()).onStage)
			{
				((OnImageSequenceListener)onInteractiveViewtListener).onSelected((ImageSequenceVO)getData());
			}
			
			// Zoomed in, a tap toggles the status bar; zoomed out and on stage it goes out on the
			// EventBus.
			if(mZoomType == ZoomManager.ZOOM_IN)
			{
				toggleControls();
			}
			else if(mZoomType == ZoomManager.ZOOM_OUT && getImageSequenceData().onStage)
			{
				// Dispatch the single tap as a page event
				EventBus.getDefault().post(new PageSingleTapEvent(event, mInstance));	
			}
			
            // Consumed in every case.
            return true;
        }
	}
	
	public class InteractiveGalleryViewScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
	{
        @Override
        public boolean onScale(ScaleGestureDetector detector) 
        {
        	// A pinch out by more than 5% asks for a zoom in, and a pinch in by more than 5% asks
        	// for a zoom out; returning false lets the detector keep building the factor, so slow
        	// pinches still pass the threshold.
        	if(mZoomType == ZoomManager.ZOOM_OUT && detector.getScaleFactor() > 1.05f)
        	{
        		if(onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnImageSequenceListener && !isAnimation)
				{
					((OnImageSequenceListener)onInteractiveViewtListener).onZoom((ImageSequenceVO)getData(), mInstance);
					return true;
				}
        	}
        	else if(mZoomType == ZoomManager.ZOOM_IN && detector.getScaleFactor() < 0.95f)
        	{
        		if(onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnImageSequenceListener && !isAnimation)
				{
					((OnImageSequenceListener)onInteractiveViewtListener).onZoom((ImageSequenceVO)getData(), mInstance);
					return true;
				}
        	}
        
        	return false;
        }
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) 
        {
            // Returning true makes the detector keep sending onScale for this gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) 
        {
            super.onScaleEnd(detector);
        }
    }
	
	// ===========================================================
	// Listener
	// ===========================================================			
		
	public interface OnImageSequenceListener extends ZoneView.OnInteractiveViewListener
	{	
		/**
		 * Reports a tap on an off-stage sequence.
		 */
		public void onSelected(ImageSequenceVO data);
		/**
		 * Asks the listener to zoom, passing this view as the zoom target.
		 */
		public void onZoom(ImageSequenceVO data, ZoomManager.IZoom target);
	}
}
