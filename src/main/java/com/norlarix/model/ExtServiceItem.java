/*
 * Holds the settings of one linked external service, keyed by its service name. Items built from
 * JSON take all values from readFields and are not persistent. Items built from a bare service
 * name are persistent, start authorized, and keep their quick-share flag in device preferences
 * under a key made from the display name. setQuickShare writes that preference on each change of a
 * persistent item, so the flag lasts between runs, and reset clears the flags and account details.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.norlarix.app.PVApplication;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

public class ExtServiceItem extends Entity {

  private String type;
  private String service;
  private boolean postActivities;
  private boolean blog;

  private boolean authorized;

  private String accountName;
  private String accountType;
  private String accountUrl;
  
  private String displayName;
  
  /**
   * Fixed by whichever constructor is used; only persistent items save quick-share changes to
   * preferences.
   */
  private boolean persistent;

  private boolean quickShare;

  public ExtServiceItem(JsonObject json) {
    super(json);
    // Set after super(json), so a JSON-built item is never persistent.
    persistent = false;
  }
  
  public ExtServiceItem(String serviceName) {
    super();

    setService(serviceName);
    
    // displayName must be set before quickShareKey is called below, since the key is built from
    // it.
    this.displayName = serviceName;
    persistent = true;
    
    // Reads the saved flag straight into the field, defaulting to false, so loading does not write
    // it back.
    quickShare = DeviceInfo.getBooleanPref(quickShareKey(), PVApplication.getInstance(), false); 
    authorized = true;
  }
  
  /**
   * For a display name "x" the key is "allow_quick_sharex", so items with the same display name
   * share one flag.
   */
  private String quickShareKey() {
    return "allow_quick_share" + displayName;
  }

  @Override
  protected String readEntityId(JsonObject obj) {
    // The entity id is the service value; an empty one is logged but still returned.
    String service = extractService(obj);
    if (TextUtils.isEmpty(service)) {
      Logger.errorCaller("***** NO ExtService Item ID SET ******");
    }
    return service;
  }

  public static String extractService(JsonObject obj) {
    return obj.getString("service");
  }

  @Override
  public void readFields(JsonObject json) {
    super.readFields(json);

    loadType(json, "type");
    loadService(json, "service");
    loadDisplayName(json, "display_name");
    // The boolean loaders use optBoolean with false, so an absent key clears the flag, while the
    // string loaders take whatever getString returns.
    loadPostActivities(json, "post_activities");
    // publish_default feeds the quick-share flag, which is saved only if this item is persistent.
    loadPublishDefault(json, "publish_default");
    loadBlog(json, "blog");
    loadAuthorized(json, "authorized");
    JsonObject accountInfo = json.getJsonObject("account_info");
    // Account details are loaded only when account_info exists; otherwise they keep their earlier
    // values.
    if(accountInfo != null){
    	loadAccountName(accountInfo, "account_name");
    	loadAccountType(json, "account_type");
    	loadAccountUrl(json, "account_url");
    }

  }

  @Override
  public void reset() {
    // Clears flags and account details but keeps type, service, display name and blog; quickShare
    // is cleared directly, without touching the saved preference.
    postActivities = false;
    quickShare = false;
    authorized = false;
    accountName = null;
    accountType = null;
    accountUrl = null;
  }

  @Override
  public URL buildImageUrl(ImageSpec spec) {
    // nothing to here
    return null;
  }

  private void loadType(JsonObject json, String fieldname) {
    setType(json.getString(fieldname));
  }

  private void loadService(JsonObject json, String fieldname) {
    setService(json.getString(fieldname));
  }
  
  private void loadDisplayName(JsonObject json, String fieldname) {
    setDisplayName(json.getString(fieldname));
  }
  
  private void loadPostActivities(JsonObject json, String fieldname) {
    setPostActivities(json.optBoolean(fieldname, false));
  }

  public void loadPublishDefault(JsonObject json, String fieldname) {
    setQuickShare(json.optBoolean(fieldname, false));
  }

  private void loadBlog(JsonObject json, String fieldname) {
    setBlog(json.optBoolean(fieldname, false));
  }
  
  private void loadAuthorized(JsonObject json, String fieldname) {
    setAuthorized(json.optBoolean(fieldname, false));
  }
  
  private void loadAccountName(JsonObject json, String fieldname) {
    setAccountName(json.getString(fieldname));
  }
  
  private void loadAccountType(JsonObject json, String fieldname) {
    setAccountType(json.getString(fieldname));
  }
  
  private void loadAccountUrl(JsonObject json, String fieldname) {
    setAccountUrl(json.getString(fieldname));
  }

  public void setPostActivities(boolean postActivities) {
    if (this.postActivities != postActivities) {
      this.postActivities = postActivities;
    }
  }

  public void setQuickShare(boolean quickShare) {
    if (this.quickShare != quickShare) {
      this.quickShare = quickShare;
      
      // Only a changed value is saved, and only for persistent items.
      if (persistent) {
        DeviceInfo.putBooleanPref(quickShareKey(), this.quickShare, PVApplication.getInstance());
      }
    }
  }

  private void setBlog(boolean blog) {
    if (this.blog != blog) {
      this.blog = blog;
    }
  }
  
  public void setAuthorized(boolean authorized) {
    if (this.authorized != authorized) {
      this.authorized = authorized;
    }
  }

  private void setType(String type) {
    if (this.type != type) {
      this.type = type;
    }
  }

  public String getService() {
    return service;
  }
  
  private void setService(String service) {
    if (this.service != service) {
      this.service = service;
    }
  }
  
  public String getDisplayName() {
    return displayName;
  }
  
  private void setDisplayName(String displayName) {
    if (this.displayName != displayName) {
      this.displayName = displayName;
    }
  }

  public boolean isPostActivities() {
    return postActivities;
  }

  public boolean isQuickShare() {
    return quickShare;
  }

  public boolean isAuthorized() {
    return authorized;
  }
  
  public boolean isPersistent() {
    return persistent;
  }
  
  private void setAccountName(String name){
	  if(accountName != name){
		  accountName = name;
	  }
  }
  
	private void setAccountType(String accountType) {
		if (this.accountType != accountType) {
			this.accountType = accountType;
		}
	}
  
  private void setAccountUrl(String accountUrl){
	  if(this.accountUrl != accountUrl){
		  this.accountUrl = accountUrl;
	  }
  }
}
