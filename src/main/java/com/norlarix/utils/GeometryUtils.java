/*
 * Small numeric helpers for 2D transforms: angle conversion and wrapping, linear range remapping,
 * tolerant comparison, step rounding, and in-place size fitting of a PointF. decompose reads a
 * uniform scale, a rotation in degrees and a translation out of a flat matrix array into a
 * MatrixComponents, using isFlipped and toDegrees. All methods are static and share no state.
 */
package com.norlarix.utils;

import android.graphics.Matrix;
import android.graphics.PointF;

public class GeometryUtils
{
   /**
    * The defaults describe the identity transform, which decompose returns unchanged when the
    * computed scale is zero.
    */
   public static class MatrixComponents
   {
      public double scaleX = 1.0;
      public double scaleY = 1.0;
      public double rotation = 0;
      public double translateX = 0.0f;
      public double translateY = 0.0f;
   }

   public static double toRadians(double degrees)
   {
      return degrees / 180.0 * Math.PI;
   }

   public static double toDegrees(double radians)
   {
      return radians / Math.PI * 180;
   }

   /**
    * Linear interpolation: 5 in [0, 10] mapped to [100, 200] gives quotient 0.5 and result 150.
    * Values outside the input range extrapolate rather than clamp.
    */
   public static double remap(double value, double inMin, double inMax, double outMin, double outMax)
   {
      double quotient = (value - inMin)/(inMax - inMin);
      return (quotient * (outMax - outMin)) + outMin;
   }

   public static MatrixComponents decompose(double[] matrix)
   {
      MatrixComponents result = new MatrixComponents();

      // These indices fit a 4-element array laid out as 0,1,2,3 with no translation. Arrays of 8
      // or more elements use 0,1,3,4 for the linear part and 6,7 for translation.
      int flipCoord = 2;
      int swapCoord = 3;
      int transX = -1;
      int transY = -1;

      if (matrix.length >= 8)
      {
         flipCoord = 3;
         swapCoord = 4;
         transX = 6;
         transY = 7;
      }

      // One length is computed and used for both axes, so only uniform scale is recovered. For [0,
      // 1, -1, 0] it is sqrt(0 + 1) = 1; the array is not flipped, and the rotation is atan2(-1,
      // 0), which is -90 degrees.
      double scaleX = Math.sqrt((matrix[0] * matrix[0]) + (matrix[flipCoord] * matrix[flipCoord]));
      if (scaleX != 0.0)
      {
         result.scaleX = scaleX;
         result.scaleY = scaleX;
         if (isFlipped(matrix[0], matrix[1], matrix[flipCoord], matrix[swapCoord]))
         {
            // For a flipped matrix the first element is negated before atan2, so the mirror shows
            // up in the angle rather than in a negative scale.
            result.rotation = toDegrees(Math.atan2(matrix[flipCoord], -matrix[0]));
         }
         else
         {
            result.rotation = toDegrees(Math.atan2(matrix[flipCoord], matrix[0]));
         }

         if ((transX >= 0) && (transY >= 0))
         {
            result.translateX = matrix[transX];
            result.translateY = matrix[transY];
         }
      }
      return result;
   }

   public static boolean isFlipped(double m00, double m01, double m10, double m11)
   {
      // Flipped when the diagonal product is negative or the off-diagonal product is positive; for
      // example m00 = -1 with m11 = 1 gives -1 < 0.
      boolean ret = (m00 * m11 < 0) || (m01 * m10 > 0);
      return ret;
   }

   /**
    * Scales down only, keeping the aspect ratio. A 200x100 point in 100x100 gives scale min(0.5,
    * 1) = 0.5, so 100x50. A point that already fits is left unchanged.
    */
   public static void fitInside(PointF point, float width, float height)
   {
      float scale = Math.min(width / point.x, height / point.y);
      if (scale < 1.0f)
      {
         point.x *= scale;
         point.y *= scale;
      }
   }

   /**
    * Scales up only. A 50x20 point covering 100x100 gives max(2, 5) = 5, so 250x100.
    */
   public static void coverArea(PointF point, float width, float height)
   {
      float scale = Math.max(width / point.x, height / point.y);
      if (scale > 1.0f)
      {
         point.x *= scale;
         point.y *= scale;
      }
   }

   public static void mapPoint(Matrix tileMatrix, PointF point)
   {
      float[] pointArr = new float[]{point.x, point.y};
      tileMatrix.mapPoints(pointArr);
      point.set(pointArr[0], pointArr[1]);
   }

   public static boolean nearlyEqualFloat(float a, float b)
   {
      // The tolerance is the larger of 1e-7 and the float epsilon ulp(1.0f) times the bigger
      // magnitude, so large values are compared relatively.
      return Math.abs(a - b) <= Math.max(1e-7, Math.ulp(1.0f) * Math.max(Math.abs(a), Math.abs(b)));
   }

   public static boolean nearlyEqualDouble(double a, double b)
   {
      // The tolerance here is an absolute 1e-7 and the comparison is strict.
      return Math.abs(a - b) < 1e-7;
   }

   public static double normalizeAngle(double angle)
   {
      if (angle >= 0)
      {
         // Removing whole turns with floor for positive angles and ceil for negative ones keeps
         // the sign and leaves the magnitude below 2π.
         angle = angle - (2 * Math.PI) * Math.floor(angle / (2 * Math.PI));
      }
      else
      {
         angle = angle - (2 * Math.PI) * Math.ceil(angle / (2 * Math.PI));
      }

      // Wrap into the range [-PI, PI]
      if (Math.abs(angle) > Math.PI)
      {
         // For example 3π/2 becomes -π/2, while 5π reduces to π and is kept, so the result lies in
         // [-π, π].
         return angle > 0 ? angle - 2 * Math.PI : angle + 2 * Math.PI;
      }

      return angle;
   }

   /**
    * A zero step becomes 1. For steps above 1, 12 with step 5 gives round(2.4) = 2, so 10.
    * Otherwise the value is scaled by the inverse: 7.3 with step 0.5 gives round(14.6) = 15, and
    * 15 / 2 = 7.5.
    */
   public static double roundToStep(double d, double step)
   {
      if (nearlyEqualDouble(step, 0.0f))
      {
         step = 1.0f;
      }

      if (step > 1.0f)
      {
         return Math.round(d / step) * step;
      }
      else
      {
         // 1f / step is the inverse of the step
         return Math.round(d * (1f / step)) / (1f / step);
      }
   }
}
