/*
 * Represents one movable element on an editing canvas: its position, size, rotation, mirror flag
 * and opacity are built from a JSON config, changed by touch gestures, and written back by
 * buildConfig. The static factory picks a concrete subclass from the config's type string, and
 * each subclass supplies the view. Gesture callbacks change the geometry fields and call
 * scheduleRedraw, which posts a LayoutRunnable that later copies the state onto the view in
 * updateView. The begin/end flags for moving, scaling and rotating make sure the change listener
 * hears about a gesture only after the last of those that overlap has finished.
 */
package com.norlarix.app.create.canvas;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.almeros.android.multitouch.MoveGestureDetector;
import com.almeros.android.multitouch.RotateGestureDetector;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.gesture.TouchDetector;
import com.norlarix.app.baseUI.gesture.ViewMoveDetector;
import com.norlarix.app.baseUI.gesture.ViewRotateDetector;
import com.norlarix.app.baseUI.gesture.ViewScaleDetector;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.GeometryUtils;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewTransformUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public abstract class EditorItem implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, MoveGestureDetector.OnMoveGestureListener, RotateGestureDetector.OnRotateGestureListener {
	/**
	 * Holds the item weakly, so a posted refresh that has not yet run does not keep a released
	 * item alive; if the item has been collected, run does nothing.
	 */
	private static class LayoutRunnable implements Runnable {
		@Override
		public void run() {
			if (itemRef != null) {
				EditorItem editorItem = itemRef.get();
				if (editorItem != null) {
					editorItem.updateView();
				}
			}
		}

		WeakReference<EditorItem> itemRef;

		LayoutRunnable(final EditorItem item) {
			itemRef = new WeakReference<EditorItem>(item);
		}
	}

	/**
	 * Only text, amazon_mp3, colorblock and camera get their own subclass; "ph", "fb_photo",
	 * unknown and missing types all fall to the default and become an ImageElement.
	 */
	public static EditorItem createItem(JsonObject config, Context context) {
		EditorItem item;
		switch (parseType(config.getString("type", ""))) {
			case TEXT:
				item = new TextElement(config, context);
				break;
			case AMAZON_MP3:
				item = new ProductImageElement(config, context);
				break;
			case COLORBLOCK:
				item = new ColorBlockElement(config, context);
				break;
			case CAMERA:
				item = new CameraUploadElement(config, context);
				break;
			case THING:
			default:
				item = new ImageElement(config, context);
				break;
		}
		return item;
	}

	/**
	 * A missing key reaches here as the default "" and maps to THING, the same as null or any
	 * unlisted string.
	 */
	private static ItemType parseType(String configType) {
		ItemType itemType;
		if (configType == null) {
			itemType = ItemType.THING;
		} else {
			switch (configType) {
				case "text":
					itemType = ItemType.TEXT;
					break;
				case "amazon_mp3":
					itemType = ItemType.AMAZON_MP3;
					break;
				case "colorblock":
					itemType = ItemType.COLORBLOCK;
					break;
				case "ph":
					itemType = ItemType.PLACEHOLDER;
					break;
				case "fb_photo":
					itemType = ItemType.FB_PHOTO;
					break;
				case "camera":
					itemType = ItemType.CAMERA;
					break;
				default:
					itemType = ItemType.THING;
					break;
			}
		}
		return itemType;
	}

	private final Handler handler;

	/**
	 * An empty starting RectF is simply replaced by the first item's bounds when unioned, so later
	 * unions grow from there; an empty list returns an empty rect at the origin.
	 */
	public static RectF boundsOf(List<EditorItem> items) {
		RectF bounds = new RectF();
		for (EditorItem item : items) {
			bounds.union(item.getBounds());
		}
		return bounds;
	}

	/**
	 * Set by attach; together with a non-null change listener it decides when an ItemChangedEvent
	 * is posted.
	 */
	protected boolean attached;
	protected double opacity;
	/**
	 * Opacity is exported only if one of these two flags is set, and only the overridden flag
	 * makes updateView apply it to the view.
	 */
	protected boolean opacityEdited;
	protected boolean opacityOverridden;

	/**
	 * The center, not the top-left corner, is stored, in the parent view's coordinate space, since
	 * updateView translates the parent-sized view by it.
	 */
	protected double centerX;
	protected double centerY;
	protected double width;
	protected double height;

	protected ItemChangeListener changeListener;

	protected ItemClickListener clickListener;

	private boolean dimmed;
	/**
	 * Finger span recorded at the start of a pinch; relative scaling divides by it, and a value
	 * near zero makes handleScale skip the event.
	 */
	private float scaleSpan;
	private boolean selected;
	private double rotation;

	private boolean flipped;
	private ItemType type;
	private boolean moving;
	/**
	 * Vector from the grab point to the center, so a non-relative drag keeps the same part of the
	 * item under the finger.
	 */
	private PointF dragOffset;
	private boolean scaling;
	private boolean rotating;
	private TouchDetector tapGesture;
	/**
	 * Rotation when a rotate gesture began; the non-relative onRotate adds the gesture angle to
	 * this rather than to the live value.
	 */
	private double rotationAtStart;
	private ViewRotateDetector rotateGesture;
	private ViewScaleDetector scaleGesture;
	private ViewMoveDetector dragGesture;
	private final LayoutRunnable refreshTask;

	protected EditorItem(JsonObject config) {
		handler = new Handler();
		centerX = 0;
		centerY = 0;
		width = 0;
		height = 0;
		opacityEdited = false;
		opacityOverridden = false;
		changeListener = null;
		clickListener = null;
		rotation = 0;
		flipped = false;
		type = ItemType.THING;
		scaleGesture = null;
		scaleSpan = 1;
		dragGesture = null;
		rotateGesture = null;
		tapGesture = null;
		selected = false;
		dimmed = false;
		rotationAtStart = 0;
		attached = false;
		scaling = false;
		rotating = false;
		moving = false;
		// Config x and y give the top-left corner, so half the size is added to get the center: x
		// 10 with w 100 gives centerX 60; buildConfig subtracts it again.
		width = config.getDouble("w", 1d);
		height = config.getDouble("h", 1d);
		centerX = config.getDouble("x", 0);
		centerX += width / 2d;
		centerY = config.getDouble("y", 0);
		centerY += height / 2d;
		// Requires the onEventMainThread method below, which gives EventBus a subscriber method
		// for this object.
		EventBus.getDefault().register(this);
		// The four entries are read as a 2x2 linear matrix; only its mirror state and rotation
		// angle are kept, so any scale in it is dropped.
		JsonArray transform = config.getArray("transform");
		if (transform != null) {
			double a = transform.getDouble(0, 0D);
			double b = transform.getDouble(1, 0D);
			double c = transform.getDouble(2, 0D);
			double d = transform.getDouble(3, 0D);
			flipped = GeometryUtils.isFlipped(a, b, c, d);
			rotation = GeometryUtils.decompose(new double[] { a, b, c, d }).rotation;
		}
		// -1 marks a missing key and is replaced with fully opaque.
		opacity = config.getDouble("opacity", -1D);
		if (opacity == -1D) {
			opacity = 1.0D;
		}
		type = parseType(config.getString("type", ""));
		refreshTask = new LayoutRunnable(this);
		// Posting delays binding until after the subclass constructor has finished and getView can
		// return its view; new Handler() ties this to the calling thread's Looper, so construction
		// must happen on a looper thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				bindView(getView());
				scheduleRedraw();
			}
		});
	}

	protected void bindView(final View view) {
		// The null check on scaleGesture stops a second call from adding duplicate detectors to
		// the same view.
		if (scaleGesture == null) {
			view.setOnTouchListener(this);
			scaleGesture = new ViewScaleDetector(view, this);
			dragGesture = new ViewMoveDetector(view, this);
			rotateGesture = new ViewRotateDetector(view, this);
			tapGesture = new TouchDetector(view);
			tapGesture.setListener(new TouchDetector.EmptyGestureListener() {
				@Override
				public boolean onTapDetected(TouchDetector detector, MotionEvent e) {
					if (clickListener != null) {
						clickListener.onItemTapped(EditorItem.this);
					}
					return true;
				}

				@Override
				public boolean onFlingDetected(TouchDetector detector, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// The velocity is mapped through the view's own transform matrix before
					// ViewUtils2 decides whether the motion counts as a fling.
					Matrix invCanvasMatrix = view.getMatrix();
					float[] vector = new float[] { velocityX, velocityY };
					invCanvasMatrix.mapPoints(vector);
					if (ViewUtils2.isFlingGesture(e1, e2, vector[0], vector[1]) && clickListener != null) {
						clickListener.onItemFlung(EditorItem.this);
					}
					return true;
				}
			});
		}
	}

	/**
	 * Uniform fit about the current center: a 200x100 item fitted to 100x100 gets min(0.5, 1) =
	 * 0.5 and becomes 100x50 with the center unchanged.
	 */
	public void fitToSize(double w, double h) {
		beginScaling();
		double scale = Math.min(w / width, h / height);
		scaleAround(scale, centerX, centerY);
		endScaling();
	}

	private void beginScaling() {
		scaling = true;
	}

	/**
	 * Moves the center away from or toward the fixed point (x, y) by the same factor as the size:
	 * center 60 scaled by 2 about 0 moves to 120.
	 */
	protected void scaleAround(double scale, double x, double y) {
		centerX = (centerX - x) * scale + x;
		centerY = (centerY - y) * scale + y;
		width *= scale;
		height *= scale;
		scheduleRedraw();
	}

	/**
	 * If a move or rotate is still running, the notification is left to whichever of those ends
	 * last.
	 */
	private void endScaling() {
		scaling = false;
		if ((changeListener != null) && (!moving) && (!rotating)) {
			changeListener.onItemChanged(this);
		}
	}

	public void scaleAtPoint(float scale, PointF focus) {
		beginScaling();
		scaleAround(scale, focus.x, focus.y);
		endScaling();
	}

	/**
	 * Returns the axis-aligned box around the rotated item; a 100x50 item at 90 degrees gives a
	 * 50x100 box around the same center, and mirroring has no effect on it.
	 */
	public RectF getBounds() {
		Matrix matrix = new Matrix();
		matrix.postRotate((float) rotation);
		return transformBounds(centerX, centerY, width, height, matrix);
	}

	protected static RectF transformBounds(double centerX, double centerY, double width, double height, Matrix m) {
		RectF bounds = new RectF((float) -width / 2f, (float) -height / 2f, (float) width / 2f, (float) height / 2f);
		m.mapRect(bounds);
		bounds.offset((float) centerX, (float) centerY);
		return bounds;
	}

	public abstract View getView();

	@Override
	@SuppressWarnings("NullableProblems")
	public boolean onScale(ScaleGestureDetector detector) {
		return handleScale(detector, true);
	}

	/**
	 * Relative mode divides the current span by the span saved at gesture start, otherwise by the
	 * previous event's span; a rejected scale leaves the size as it is and still consumes the
	 * event.
	 */
	public boolean handleScale(ScaleGestureDetector detector, boolean relative) {
		if (GeometryUtils.nearlyEqualFloat(scaleSpan, 0.0f)) {
			Logger.verbose("equals 0 -> %s", scaleSpan);
			return true;
		}
		float scale;
		if (relative) {
			scale = detector.getCurrentSpan() / scaleSpan;
		} else {
			scale = detector.getCurrentSpan() / detector.getPreviousSpan();
		}
		boolean canScale = isScaleAllowed(scale);
		if (!canScale) {
			Logger.debug("canScale is false %s - %s", canScale, scale);
		} else {
			if (relative) {
				PointF focus = new PointF(detector.getFocusX(), detector.getFocusY());
				ViewTransformUtils.mapPointBetweenViews(focus, getView(), (View) getView().getParent());
			}
			scaleAround(scale, centerX, centerY);
		}
		return true;
	}

	@Override
	@SuppressWarnings("NullableProblems")
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		scaleSpan = detector.getCurrentSpan();
		beginScaling();
		return true;
	}

	@Override
	@SuppressWarnings("NullableProblems")
	public void onScaleEnd(ScaleGestureDetector detector) {
		endScaling();
	}

	/**
	 * Refuses any scale that would bring either side below 4 units, which keeps the item large
	 * enough to grab.
	 */
	public boolean isScaleAllowed(float scale) {
		return (width * scale >= 4) && (height * scale >= 4);
	}

	public double getCenterX() {
		return centerX;
	}

	public double getCenterY() {
		return centerY;
	}

	public double getHeight() {
		return height;
	}

	public double getWidth() {
		return width;
	}

	/**
	 * Sets the center directly, and, as a complete begin/end pair, notifies the listener at once
	 * unless another gesture is running.
	 */
	public void dragTo(double left, double top) {
		beginMove();
		setPosition(left, top);
		endMove();
	}

	private void beginMove() {
		moving = true;
	}

	private void setPosition(double left, double top) {
		centerX = left;
		centerY = top;
		scheduleRedraw();
	}

	private void endMove() {
		moving = false;
		if ((changeListener != null) && (!rotating) && (!scaling)) {
			changeListener.onItemChanged(this);
		}
	}

	/**
	 * Skips the post when the handler reports pending messages with code 0, to avoid queuing extra
	 * layout passes.
	 */
	protected void scheduleRedraw() {
		if (!this.handler.hasMessages(0)) {
			this.handler.post(this.refreshTask);
		}
	}

	/**
	 * Left empty; it exists as a subscriber method for the registration in the constructor.
	 */
	public void onEventMainThread(Events.MainThreadEvent mainThreadEvent) {

	}

	@Override
	public boolean onMoveBegin(MoveGestureDetector gesture) {
		return onDragStart(gesture, true);
	}

	@Override
	public boolean onMove(MoveGestureDetector gesture) {
		return onDragMove(gesture, true);
	}

	@Override
	public void onMoveEnd(MoveGestureDetector gesture) {
		onDragEnd(gesture, true);
	}

	/**
	 * Example of the offset: center 60 and finger at 50 gives 10, so a later finger at 80 in
	 * non-relative mode puts the center at 90.
	 */
	public boolean onDragStart(MoveGestureDetector gesture, boolean relative) {
		dragOffset = ((ViewMoveDetector) gesture).getFocus();
		if (relative) {
			ViewTransformUtils.mapPointBetweenViews(dragOffset, getView(), (View) getView().getParent());
		}
		dragOffset.x = (float) (centerX - dragOffset.x);
		dragOffset.y = (float) (centerY - dragOffset.y);
		beginMove();
		return true;
	}

	public boolean onDragMove(MoveGestureDetector gesture, boolean relative) {
		if (relative) {
			View parent = (View) getView().getParent();
			// In relative mode the detector's own delta, expressed in the parent's coordinates, is
			// added to the current center.
			PointF delta = dragGesture.getDelta(parent);
			setPosition(centerX + delta.x, centerY + delta.y);
		} else {
			PointF focus = ((ViewMoveDetector) gesture).getFocus();
			// Needs onDragStart to have run first; without a saved offset the move is ignored.
			if (dragOffset != null) {
				setPosition(focus.x + dragOffset.x, focus.y + dragOffset.y);
			}
		}
		return true;
	}

	public void onDragEnd(MoveGestureDetector gesture, boolean relative) {
		endMove();
	}

	@Override
	public boolean onRotate(RotateGestureDetector gesture) {
		// Ignores callbacks from any detector other than this item's own.
		if (gesture == rotateGesture) {
			return onRotate(gesture, true);
		}
		return true;
	}

	@Override
	public boolean onRotateBegin(RotateGestureDetector gesture) {
		rotationAtStart = rotation;
		rotating = true;
		return true;
	}

	@Override
	public void onRotateEnd(RotateGestureDetector gesture) {
		rotating = false;
		if ((changeListener != null) && (!moving) && (!scaling)) {
			changeListener.onItemChanged(this);
		}
	}

	/**
	 * Relative adds the gesture angle to the current rotation; otherwise it starts from the saved
	 * start angle, with the sign reversed for a mirrored item so the turn follows the finger.
	 */
	public boolean onRotate(RotateGestureDetector gesture, boolean relative) {
		double newRotation;
		if (relative) {
			newRotation = rotation + ((ViewRotateDetector) gesture).getRotation();
		} else {
			newRotation = rotationAtStart + ((ViewRotateDetector) gesture).getRotation() * (flipped ? -1 : 1);
		}
		// snap to the nearest multiple of 90 degrees when close enough; the tolerance depends on the item size
		double rounded = Math.round(newRotation / 90d) * 90;
		// The snap window shrinks as the item grows: for a smallest side of 100, atan(6/100) is
		// about 3.43 degrees, before it is multiplied by a factor of at least 0.75.
		double minSize = Math.min(width, height);
		double epsilonAngle = Math.atan(6d / minSize);
		double angleThresholdFactor = Math.max(0.75, GeometryUtils.remap(minSize, 100, 200, 1, 1.5));
		double threshold = angleThresholdFactor * GeometryUtils.toDegrees(epsilonAngle);
		if (Math.abs(newRotation - rounded) < threshold) {
			newRotation = rounded;
		}
		setRotation(newRotation);
		return true;
	}

	private void setRotation(double newRotation) {
		// Java's remainder keeps the sign, so 450 becomes 90 while -30 stays -30.
		rotation = newRotation % 360;
		scheduleRedraw();
	}

	protected void updateView() {
		View view = getView();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			return;
		}
		if ((View) view.getParent() == null) {
			return;
		}
		// The view is sized to fill its parent and then scaled down; since scaling pivots on the
		// view's center, a translation of center minus half the parent size places it: parent
		// 1000, width 200, centerX 300 gives scaleX 0.2 and translationX -200.
		lp.width = ((View) view.getParent()).getWidth();
		lp.height = ((View) view.getParent()).getHeight();
		view.setLayoutParams(lp);
		view.setScaleX((float) width / (float) lp.width);
		view.setScaleY((float) height / (float) lp.height);
		view.setRotation((float) rotation);
		if (this.flipped) {
			view.setRotationY(180f);
		} else {
			view.setRotationY(0f);
		}
		view.setTranslationX((float) (centerX - lp.width / 2));
		view.setTranslationY((float) (centerY - lp.height / 2));
		if (this.selected) {
			Drawable drawable = getView().getResources().getDrawable(R.drawable.editor_item_border);
			if (drawable instanceof GradientDrawable) {
				GradientDrawable shape = (GradientDrawable) drawable;
				float scale = view.getScaleX() < view.getScaleY() ? view.getScaleX() : view.getScaleY();
				// The stroke is divided by the smaller view scale so it still draws about 1dp
				// after scaling: density 2 at scale 0.2 gives 2.5 / 0.2 = 12 pixels, and a result
				// of 0 becomes 1.
				int borderThickness = (int) ((1 * DeviceInfo.getDensity() + 0.5f) / scale);
				shape.setStroke(borderThickness == 0 ? 1 : borderThickness, getView().getResources().getColor(R.color.active_state_blue));
				view.setBackgroundDrawable(shape);
				if (this instanceof TextElement){
					view.setPadding(0, 0, 0, 0);
				}
			} else {
				view.setBackgroundResource(R.drawable.editor_item_border);
			}
		} else {
			view.setBackgroundDrawable(null);
		}
		// Dimming multiplies alpha by 0.45; the stored opacity is applied on top only when it has
		// been overridden.
		if (this.opacityOverridden) {
			view.setAlpha((this.isDimmed() ? 0.45f : 1f) * (float) opacity);
		} else {
			view.setAlpha(this.isDimmed() ? 0.45f : 1f);
		}
		view.invalidate();
	}

	/**
	 * Unlike the gesture paths, a flip notifies the listener at once, before the view is redrawn.
	 */
	public void flipHorizontal() {
		this.flipped = !this.flipped;
		if (changeListener != null) {
			changeListener.onItemChanged(this);
		}
		scheduleRedraw();
	}

	public boolean isMovable() {
		return true;
	}

	public boolean isDimmed() {
		return dimmed;
	}

	public void setDimmed(boolean dimmed) {
		if (this.dimmed != dimmed) {
			this.dimmed = dimmed;
			scheduleRedraw();
		}
	}

	public void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			scheduleRedraw();
		}
	}

	/**
	 * The event is posted only when both a listener is set and the item is attached, so whichever
	 * of this or attach happens second triggers it.
	 */
	public void setChangeListener(ItemChangeListener changeListener) {
		this.changeListener = changeListener;
		if ((attached) && (this.changeListener != null)) {
			EventBus.getDefault().post(new Events.ItemChangedEvent(this));
		}
	}

	protected void attach() {
		attached = true;
		if (changeListener != null) {
			EventBus.getDefault().post(new Events.ItemChangedEvent(this));
		}
	}

	public void setClickListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public boolean isFlipped() {
		return flipped;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (scaleGesture != null) {
			scaleGesture.onTouchEvent(event);
		}
		if (rotateGesture != null) {
			rotateGesture.onTouchEvent(event);
		}
		if (dragGesture != null) {
			dragGesture.onTouchEvent(event);
		}
		if (tapGesture != null) {
			tapGesture.onTouchEvent(event);
		}
		return true;
	}

	public JsonObject exportConfig() {
		return buildConfig();
	}

	/**
	 * Numbers are written as strings with Locale.US so the decimal separator is always a dot;
	 * outside debug builds width and height are written as at least 1.
	 */
	public JsonObject buildConfig() {
		JsonObject config = new JsonObject();
		if (PVApplication.isDebuggable()) {
			config.put("w", String.format(Locale.US, "%.5f", width));
			config.put("h", String.format(Locale.US, "%.5f", height));
		} else {
			config.put("w", String.format(Locale.US, "%.5f", Math.max(width, 1)));
			config.put("h", String.format(Locale.US, "%.5f", Math.max(height, 1)));
		}
		config.put("x", String.format(Locale.US, "%.5f", centerX - width / 2));
		config.put("y", String.format(Locale.US, "%.5f", centerY - height / 2));
		// The rotation is rebuilt as a 3x3 matrix, and entries 0, 1, 3 and 4 are exported as the
		// four transform values the constructor reads back.
		Matrix m = new Matrix();
		m.setRotate((float) rotation);
		float[] values = new float[9];
		m.getValues(values);
		// a horizontal flip is stored by negating the first matrix column
		if (flipped) {
			values[0] *= -1;
			values[1] *= -1;
		}
		JsonArray transform = new JsonArray();
		transform.add(String.format(Locale.US, "%.5f", values[0]));
		transform.add(String.format(Locale.US, "%.5f", values[1]));
		transform.add(String.format(Locale.US, "%.5f", values[3]));
		transform.add(String.format(Locale.US, "%.5f", values[4]));
		config.putArray("transform", transform);
		if ((this.opacityOverridden) || (this.opacityEdited)) {
			config.put("opacity", String.format(Locale.US, "%.5f", this.opacity));
		}
		config.put("type", typeToString(this.type));
		return config;
	}

	/**
	 * THING is written as "image", which parseType maps back to THING through its default branch,
	 * so a round trip keeps the type.
	 */
	public static String typeToString(ItemType type) {
		String typeStr;
		switch (type) {
			case TEXT:
				typeStr = "text";
				break;
			case FB_PHOTO:
				typeStr = "fb_photo";
				break;
			case COLORBLOCK:
				typeStr = "colorblock";
				break;
			case AMAZON_MP3:
				typeStr = "amazon_mp3";
				break;
			case CAMERA:
				typeStr = "camera";
				break;
			case PLACEHOLDER:
				typeStr = "ph";
				break;
			case THING:
			default:
				typeStr = "image";
				break;
		}
		return typeStr;
	}

	/**
	 * With the detectors cleared, onTouch passes touch events to none of them, and with the
	 * listeners cleared no further callbacks reach them.
	 */
	public void release() {
		EventBus.getDefault().unregister(this);
		tapGesture = null;
		changeListener = null;
		clickListener = null;
		dragGesture = null;
		rotateGesture = null;
		scaleGesture = null;
	}

	public static interface ItemChangeListener {
		public void onItemChanged(EditorItem item);

		public void onItemChangeStarted(EditorItem item);
	}

	public static interface ItemClickListener {
		public void onItemTapped(EditorItem item);

		public void onItemFlung(EditorItem item);
	}

	static enum ItemType {
		THING,
		TEXT,
		AMAZON_MP3,
		COLORBLOCK,
		FB_PHOTO,
		PLACEHOLDER,
		CAMERA
	}
}
