/*
 * Wraps a JSON record whose image_uri value serves as both its entity id and its image URI, so it
 * can be used as a ContactSource.Contact; readFields stores that value, which getImageUri returns.
 */
package com.norlarix.model;

import com.norlarix.utils.imagecache.ContactSource;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

public class ImageModel extends Entity implements ContactSource.Contact {
  private String imageUri;

  public ImageModel(JsonObject object) {
    super(object);
  }

  @Override
  public void reset() {    
  }

  @Override
  public void readFields(JsonObject object) {
    super.readFields(object);
    setImageUri(object.getString("image_uri"));
  }

  private void setImageUri(String imageUri) {
   this.imageUri = imageUri;
  }
  /**
   * Reads the same key that readEntityId uses, so callers can get the id from raw JSON without
   * building a model.
   */
  public static String extractImageUri(JsonObject data) {
    return data.getString("image_uri");
  }
  
  @Override
  protected String readEntityId(JsonObject object) {
    return object.getString("image_uri");
  }

  @Override
  public URL buildImageUrl(ImageSpec size) {
    return null;
  }
  @Override
  public String getImageUri() {
    return imageUri;
  }
}
