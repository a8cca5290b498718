/*
 * Holds one node of a category tree parsed from JSON. readFields copies scalar keys into fields
 * and resolves each entry of the "children" array into a Category through ModelCache, so a nested
 * JSON tree becomes linked Category objects. Ids come from the integer "id" key, rendered as a
 * string. Categories carry no image of their own, so buildImageUrl yields null.
 */
package com.norlarix.model;

import com.google.common.collect.ImmutableList;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Category extends Entity
{
   private int depth;
   private String parentId;
   private boolean visible;
   private String categoryLabel;
   private String urlSlug;
   private String titleSingular;
   private boolean hasSize;
   private boolean hasPlusSizes;

   private List<Category> children;

   public Category(JsonObject json)
   {
      super(json);
   }

   /**
    * Reads "id" as an int and returns its decimal text, so {"id": 42} gives "42"; readEntityId
    * uses the same helper, so both always agree.
    */
   public static String idOf(JsonObject json)
   {
      return Integer.toString(json.getInt("id"));
   }

   @Override
   public URL buildImageUrl(ImageSpec spec)
   {
      return null;
   }

   @Override
   protected String readEntityId(JsonObject json)
   {
      return idOf(json);
   }

   /**
    * Each reader passes the current field value as its default, so a key missing from a later,
    * partial payload keeps the earlier value; children is the exception and is rebuilt on every
    * call.
    */
   @Override
   public void readFields(JsonObject json)
   {
      super.readFields(json);

      readLabel(json, "title");
      readVisible(json, "visible");
      readChildren(json, "children");
      readDepth(json, "depth");
      readSizeClass(json, "size_class");
      readHasPlusSizes(json, "has_plus_sizes");
      readParentId(json, "parent_id");
      readHasSize(json, "has_size");
      readCategoryLabel(json, "label");
      readUrlSlug(json, "url_slug");
      readTitleSingular(json, "title_singular");
   }

   private void readVisible(JsonObject json, String key)
   {
      visible = json.optBoolean(key, visible);
   }

   private void readChildren(JsonObject json, String key)
   {
      // The new list is created before the key is checked, so a payload without "children" leaves
      // an empty list rather than the previous children.
      children = new ArrayList<Category>();

      JsonArray array = json.optJsonArray(key);

      if (array != null)
      {
         for (int i = 0; i < array.size(); i++)
         {
            JsonObject o = array.getJsonObject(i);

            // The cast assumes every child entry resolves to a Category; a different model type
            // would throw ClassCastException here.
            Category child = (Category) ModelCache.getInstance().getModel(o);

            children.add(child);
         }
      }
   }

   private void readDepth(JsonObject json, String key)
   {
      depth = json.optInt(key, depth);
   }

   private void readSizeClass(JsonObject json, String key)
   {
      JsonArray array = json.optJsonArray(key);

      if (array != null)
      {
         for (int i = 0; i < array.size(); i++)
         {
            // size class entries are not stored
         }
      }
   }

   private void readHasPlusSizes(JsonObject json, String key)
   {
      hasPlusSizes = json.optBoolean(key, hasPlusSizes);
   }

   private void readParentId(JsonObject json, String key)
   {
      parentId = json.optString(key, parentId);
   }

   private void readHasSize(JsonObject json, String key)
   {
      hasSize = json.optBoolean(key, hasSize);
   }

   private void readCategoryLabel(JsonObject json, String key)
   {
      categoryLabel = json.optString(key, categoryLabel);
   }

   private void readUrlSlug(JsonObject json, String key)
   {
      urlSlug = json.optString(key, urlSlug);
   }

   private void readTitleSingular(JsonObject json, String key)
   {
      titleSingular = json.optString(key, titleSingular);
   }

   @Override
   public void reset()
   {
   }

   public String getCategoryLabel()
   {
      return categoryLabel;
   }

   public List<Category> getChildren()
   {
      // Returns the result of ImmutableList.copyOf rather than the field itself.
      return ImmutableList.copyOf(children);
   }

   public boolean hasPlusSizes()
   {
      return hasPlusSizes;
   }

   public boolean hasChildren()
   {
      // Counts the list built by readChildren, so this is false after a payload with no "children"
      // key or an empty array.
      return children.size() > 0;
   }
}
