/*
 * Models a single comment parsed from JSON: its id, age, creation time, text and posting user. The
 * user is resolved through ModelCache, either from a nested "user" object or from flat user fields
 * on the comment itself. Comments carry no image, so buildImageUrl returns null, and equality
 * beyond identity and type is left to Entity.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.Date;

public class Comment extends Entity
{
   private User user;
   private Date createdOn;
   private String text;
   private Entity parent;
   private int age;

   public Comment(JsonObject json)
   {
      super(json);
   }

   @Override
   public String readEntityId(JsonObject json)
   {
      return json.getString("id");
   }

   @Override
   public void readFields(JsonObject json)
   {
      super.readFields(json);

      readAge(json, "age");
      readCreatedOn(json, "createdon_ts");
      readText(json, "text");

      // Falls back to the "comment" key when "text" is missing or empty.
      if (TextUtils.isEmpty(text))
      {
         readText(json, "comment");
      }

      // From here on, json may point at the nested user object, so user fields are read from it
      // when it is present and from the comment's top level otherwise. This step must stay after
      // the comment's own fields are read.
      if (json.containsKey("user") && json.optJsonObject("user") != null)
      {
         json = json.optJsonObject("user");
      }

      JsonObject userModel = User.buildUserParams(json.opt("user_id"), json.opt("user_name"), json.opt("display_name"), json.opt("buddyicon"));

      user = (User) ModelCache.getInstance().getModel(userModel);
   }

   @Override
   public void reset()
   {
   }

   @Override
   public URL buildImageUrl(ImageSpec spec)
   {
      return null;
   }

   @Override
   public boolean equals(Object o)
   {
      boolean b;

      if (this == o)
      {
         b = true;
      }
      else
      {
         if (o == null)
         {
            b = false;
         }
         else
         {
            if (o instanceof Comment)
            {
               b = super.equals(o);
            }
            else
            {
               b = false;
            }
         }
      }

      return b;
   }

   @Override
   public String toString()
   {
      return String.format("%s %d %s %s", getClass().getSimpleName(), hashCode(), getEntityId(), getLabel());
   }

   private void readAge(JsonObject json, String key)
   {
      setAge(json.optInt(key, age));
   }

   private void readCreatedOn(JsonObject json, String key)
   {
      if (json.opt(key) != null)
      {
         // Seconds are multiplied by 1000 because Date takes milliseconds.
         setCreatedOn(new Date(json.getLong(key) * 1000L));
      }
   }

   private void readText(JsonObject json, String key)
   {
      if (json.has(key))
      {
         setText(ViewUtils2.normalizeHearts(json.getString(key)));
      }
   }

   public void setParent(Entity entity)
   {
      parent = entity;
   }

   public void setAge(int age)
   {
      if (this.age != age)
      {
         this.age = age;
      }
   }

   public User getUser()
   {
      return user;
   }

   public Date getCreatedOn()
   {
      return createdOn;
   }

   public void setCreatedOn(Date createdOn)
   {
      if (this.createdOn == null || !this.createdOn.equals(createdOn))
      {
         this.createdOn = createdOn;
      }
   }

   public String getText()
   {
      return text;
   }

   public void setText(String text)
   {
      // Assigns only when the value differs; a null current text is always replaced, even by null.
      if (this.text == null || !this.text.equals(text))
      {
         this.text = text;
      }
   }
}
