/*
 * Describes how an image is masked when fetched: either by an explicit spec, a JSON array of
 * points with x and y, or by a plain on/off mask flag. readFields parses one form, giving spec
 * priority over the flag and discarding a spec whose bounding box has no area. buildImageUrl with
 * a tid and color turns the result into img-thing request parameters. Two lazily created shared
 * instances stand for the unmasked and auto-masked cases, and MaskDefault converts to and from its
 * wire strings.
 */
package com.norlarix.model;

import android.graphics.PointF;
import android.graphics.RectF;

import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.Logger;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.Map;

public class ImageMask extends Entity {

	public enum MaskDefault {
		NEVER,
		DEFAULT_YES,
		DEFAULT_NO };

	private static ImageMask originalMask = null;
	private static ImageMask autoMask = null;

	private boolean maskEnabled;
	private JsonArray spec;

	public ImageMask(final JsonObject p) {
		super(p);
	}
	
	/**
	 * DEFAULT_YES shares the default branch; a null argument throws NullPointerException from the
	 * switch.
	 */
	public static String toWireValue(final MaskDefault md) {
		String wireValue;
		switch (md) {
		case NEVER:
			wireValue = "never";
			break;
		case DEFAULT_NO:
			wireValue = "default_no";
			break;
		case DEFAULT_YES:
		default:
			wireValue = "default_yes";
			break;
		}
		return wireValue;
	}
	
	/**
	 * Any string other than default_no or never, including null, maps to DEFAULT_YES.
	 */
	public static MaskDefault fromWireValue(final String wireValue) {
		MaskDefault md;
		if ("default_no".equals(wireValue)) {
			md = MaskDefault.DEFAULT_NO;
		}
		else if ("never".equals(wireValue)) {
			md = MaskDefault.NEVER;
		}
		else {
			md = MaskDefault.DEFAULT_YES;
		}
		return md;
	}

	/**
	 * Coordinates are taken to lie between 0 and 1: min starts at 1 and max at 0, and an entry
	 * lacking x or y leaves that axis alone. For points (0.1, 0.1) and (0.5, 0.4) the result is
	 * left 0.1, top 0.1, right 0.5, bottom 0.4.
	 */
	public static RectF boundsOf(final JsonArray js) {
		final PointF min = new PointF(1.0f, 1.0f);
		final PointF max = new PointF(0.0f, 0.0f);
		for (int i = 0; i < js.size(); i++) {
			final JsonObject point = js.optJsonObject(i);
			if (point != null) {
				min.x = (float)Math.min(min.x,
						point.optDouble("x", min.x));
				min.y = (float) Math.min(min.y, point.optDouble("y", min.y));
				max.x = (float) Math.max(max.x, point.optDouble("x", max.x));
				max.y = (float) Math.max(max.y, point.optDouble("y", max.y));
			}
		}
		return new RectF(min.x, min.y, max.x, max.y);
	}

	/**
	 * Built once from mask 0 and then shared by every caller.
	 */
	public static ImageMask getOriginalMask() {
		if (originalMask == null) {
			final JsonObject params = new JsonObject();
			params.set("mask", "0");
			originalMask = new ImageMask(params);
		}
		Logger.errorCaller(originalMask.maskEnabled);
		return originalMask;
	}

	/**
	 * Same lazy sharing, built from mask 1.
	 */
	public static ImageMask getAutoMask() {
		if (autoMask == null) {
			final JsonObject params = new JsonObject();
			params.set("mask", "1");
			autoMask = new ImageMask(params);
		}
		return autoMask;
	}

	public boolean isMaskEnabled() {
		return maskEnabled;
	}

	public JsonArray getSpec() {
		return spec;
	}

	/**
	 * Read the entity fields from a JsonObject
	 * 
	 * @param e
	 *            the JsonObject to be read
	 */
	@Override
	public void readFields(final JsonObject e) {
		// The spec array is reused and emptied on every read. With a spec key, the mask flag is
		// forced off and the points are kept only if their bounds have positive area: points (0.2,
		// 0.3) and (0.6, 0.3) give height 0, so the spec is cleared. Without spec, a nonzero mask
		// enables the flag, and with neither key the flag keeps its previous value.
		super.readFields(e);
		if (spec == null) {
			spec = new JsonArray();
		}
		spec.clear();
		if (e.has("spec")) {
			maskEnabled = false;
			if (e.has("spec")) {
				spec.clear();
				spec.addAll(e.optJsonArray("spec"));
			}

			final RectF bounds = boundsOf(spec);

			final float area = bounds.height() * bounds.width();

			if (area <= 0.0f) {
				spec.clear();
			}
		} else if (e.has("mask")) {
			if (e.optInt("mask", 0) == 0) {
				maskEnabled = false;
			} else {
				maskEnabled = true;
			}
		}
	}

	/**
	 * Read the entity's id from a JsonObject
	 * 
	 * @param e
	 *            the JsonObject containing the id
	 * 
	 * @return the id of the entity
	 */
	@Override
	public String readEntityId(final JsonObject e) {
		// A null or empty id is replaced by the spec array's text when it has points, else by
		// ORIGINAL or AUTOMASK according to the mask flag, so the shared instances get fixed ids.
		String s = e.getString("id");
		if (s == null || s.length() <= 0) {
			final JsonArray a = e.optJsonArray("spec");
			if (a != null && a.size() > 0) {
				s = a.toString();
				if (s != null && s.length() > 0) {
					return s;
				}
			}
			if (e.optInt("mask", 0) == 0) {
				s = "ORIGINAL";
			} else {
				s = "AUTOMASK";
			}
		}
		return s;
	}

	/**
	 * Reset the contents of the entity
	 */
	@Override
	public void reset() {
	}

	/**
	 * Build a URL for an image representing the entity.
	 * 
	 * @param spec
	 *            the type of image required
	 * @return the URL of the image
	 */
	@Override
	public URL buildImageUrl(final ImageSpec spec) {
		return null;
	}

	public URL buildImageUrl(final String tid, final String color) {
		return UrlBuilder.buildActionUrl("img-thing",
				(Map) buildParams(tid, color));
	}

	/**
	 * Output is jpg only when there is no spec and masking is off; any mask needs png. A non-empty
	 * spec is sent as mask_spec with no mask flag; otherwise mask is 1 or 0. The color parameter
	 * is added only when non-null.
	 */
	private JsonObject buildParams(final String tid, final String color) {
		final boolean jpg = spec.size() == 0 && !maskEnabled;
		final JsonObject params = new JsonObject();
		params.set("tid", tid);
		params.set("size", "orig");
		params.set(".out", jpg ? "jpg" : "png");
		if (spec.size() > 0) {
			params.set("mask_spec", spec.toString());
			params.removeKey("mask");
		} else if (maskEnabled) {
			params.set("mask", "1");
		} else {
			params.set("mask", "0");
		}
		if (color != null) {
			params.set("color", color);
		}
		return params;
	}
}
