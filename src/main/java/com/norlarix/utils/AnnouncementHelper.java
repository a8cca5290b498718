/*
 * Talks to the backend about app-level notices. checkForUpdate sends this install's app, device
 * and push identifiers to the "mobile.should_update" call and passes the reply straight to the
 * caller's listeners. fetchAnnouncement fetches the latest announcement and calls the callback at
 * most once per announcement id. The two methods share no state, and only fetchAnnouncement stores
 * anything: the id of the last announcement delivered, kept in a long preference.
 */
package com.norlarix.utils;

import android.content.Context;

import com.android.volley.VolleyError;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class AnnouncementHelper
{
   public interface AnnouncementCallback
   {
      void onAnnouncement(String msg, String link);
   }

   /**
    * Nothing in the reply is read here; the caller's listeners decide what it means.
    */
   public static void checkForUpdate(com.android.volley.Response.Listener<JsonObject> responseListener, com.android.volley.Response.ErrorListener errorListener)
   {
      String appVersion = DeviceInfo.getAppVersionName();
      int appBuild = DeviceInfo.getAppVersionCode();
      String deviceName = DeviceInfo.getDeviceName();
      String deviceVersion = DeviceInfo.getOsVersion();
      String apid = AccountSession.getApid();
      String gcmId = AccountSession.getGcmId();
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("app_version", appVersion);
      params.put("app_build", appBuild);
      params.put("device_name", deviceName);
      params.put("device_version", deviceVersion);
      params.put("apid", apid);
      params.put("gcmid", gcmId);

      JsonObjectRequest.send("mobile.should_update", params, responseListener, errorListener);
   }

   public static void fetchAnnouncement(final AnnouncementCallback callback, final Context context)
   {
      JsonObjectRequest.get("1.0/announcement/latest", null, new com.android.volley.Response.Listener<JsonObject>()
      {
         @Override
         public void onResponse(JsonObject response)
         {
            JsonObject item = response.getJsonObject("content");
            if (item != null)
            {
               // A "content" object without "id" is ignored entirely, so the stored id stays as it
               // was.
               if (!item.containsKey("id"))
               {
                  return;
               }

               Long id = item.getLong("id");
               String link = item.getUrlString("link");
               String message = item.getString("message");
               // With no stored id the default of 0 applies, so the first announcement whose id
               // isn't 0 is delivered.
               Long previousId = DeviceInfo.getLongPref("ANNOUNCEMENT_PERSISTENT_ID", context, 0L);

               // Long.equals compares numeric values, not object identity, so two separately boxed
               // equal ids still count as the same announcement.
               if (!previousId.equals(id))
               {
                  callback.onAnnouncement(message, link);
                  // The id is saved after the callback runs, so later fetches that return the same
                  // announcement stay silent.
                  DeviceInfo.putLongPref("ANNOUNCEMENT_PERSISTENT_ID", id.longValue(), context);
               }
            }
         }
      }, new com.android.volley.Response.ErrorListener()
      {
         // Failures are dropped and the stored id is untouched, so the next call simply tries
         // again.
         @Override
         public void onErrorResponse(VolleyError error)
         {
            //do nothing
         }
      });
   }
}
