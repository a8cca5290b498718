/*
 * Models one search refinement as a label plus a map of request parameters, built from a JSON
 * object whose "filters" array lists name/value pairs. The filter type comes from the recognized
 * parameter names, and getKey derives an identifier from the category or size parameter, or else
 * from the label. toRequestMap translates the stored parameters into the names and nested objects
 * of a search request. equals and hashCode compare by parameters, type, label and alias.
 */
package com.norlarix.model.filter;

import android.text.TextUtils;

import com.google.common.base.Objects;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SearchFilter
  implements Serializable
{
  private String alias;
  private String key;
  private String label;
  private Map<String, String> params;
  private SearchFilter.SearchFilterType filterType;
  /**
   * Stays true for a filter built without JSON; populate overwrites it from the "noRefinements"
   * field.
   */
  private boolean noRefinements = true;

  public SearchFilter()
  {
    populate(null);
  }

  public SearchFilter(JsonObject json)
  {
    populate(json);
  }

  private void populate(JsonObject json)
  {
    // A fresh map is created even for the no-arg constructor, so getKey, toRequestMap and toString
    // find a non-null map until setParams replaces it.
    this.params = new HashMap();

    if (json != null)
    {
      SearchFilter.SearchFilterType type = SearchFilter.SearchFilterType.PVSearchFilterTypeNone;
      this.label = json.getString("label");
      this.noRefinements = json.getBoolean("noRefinements");
      // label must be present. Example: "Shoes & Bags" becomes "Shoes _ Bags", then "Shoes_Bags"
      // once spaces are dropped, then "shoes_bags".
      this.key = this.label.replaceAll("&", "_").replaceAll("→", "").replaceAll(" ", "").toLowerCase();
      JsonArray filters = json.getJsonArray("filters");

      // filterType is assigned only when a filters array exists; otherwise it stays null rather
      // than None.
      if (filters != null)
      {
        int length = filters.length();
        for (int i = 0; i < length; i++)
        {
          JsonObject object = filters.getJsonObject(i);
          // A repeated name overwrites the earlier value, and when several names are recognized
          // the last one decides the type.
          this.params.put(object.getString("name"), object.getString("value"));
          SearchFilter.SearchFilterType t = filterTypeForName(object.getString("name"));
          if (t != SearchFilter.SearchFilterType.PVSearchFilterTypeNone)
          {
            type = t;
          }
        }

        this.filterType = type;
      }
    }
  }

  public static SearchFilter.SearchFilterType filterTypeForName(String name)
  {
    SearchFilter.SearchFilterType filterType;
    // A switch on a null String throws NullPointerException, so every filters entry needs a name.
    switch (name)
    {
      case "category_id":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeCategory;
        break;
      case "brand":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeBrand;
        break;
      case "query":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeQuery;
        break;
      // Both spellings map to one type, as do displayurl and host; names such as currency or tid
      // map to None and never set the type.
      case "sale":
      case "on_sale":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeOnSale;
        break;
      case "date":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeNewlyArrived;
        break;
      case "price_range":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypePriceRange;
        break;
      case "displayurl":
      case "host":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeDisplayURL;
        break;
      case "color":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeColor;
        break;
      case "text":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeText;
        break;
      case "size_class":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeSize;
        break;
      case "discount":
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeDiscount;
        break;
      default:
        filterType = SearchFilter.SearchFilterType.PVSearchFilterTypeNone;
        break;
    }
    return filterType;
  }

  public SearchFilter.SearchFilterType getFilterType()
  {
    return this.filterType;
  }

  public void setFilterType(SearchFilter.SearchFilterType filterType)
  {
    this.filterType = filterType;
  }

  public String getLabel()
  {
    return this.label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getKey()
  {
    // Category id takes precedence over size class, and both get the "category_" prefix:
    // category_id 42 gives "category_42". Otherwise the label-derived key is returned, which is
    // null when no JSON was given.
    if (this.params.containsKey("category_id"))
    {
      return "category_" + this.params.get("category_id");
    }
    if (this.params.containsKey("size_class"))
    {
      return "category_" + this.params.get("size_class");
    }

    return this.key;
  }

  public void setParams(Map<String, String> params)
  {
    this.params = params;
  }

  public Map<String, String> getParams()
  {
    return this.params;
  }

  public Map<String, Object> toRequestMap()
  {
    Map request = new HashMap();
    Iterator keys = this.params.keySet().iterator();

    while (keys.hasNext())
    {
      String key = (String)keys.next();

      // Only the value "week" is rewritten, as an eight-day ISO-8601 duration under max_age; any
      // other date value reaches the last branch and is sent unchanged under "date".
      if (("date".equals(key)) && ("week".equals(this.params.get(key))))
      {
        request.put("max_age", "P8D");
      }
      else if ("price_range".equals(key))
      {
        JsonObject priceJson = new JsonObject();
        // Example: "10-50" gives from "10" and to "50", while "10" alone gives only from; the
        // values stay strings. A currency param is added here and is also copied under its own key
        // by the last branch.
        String[] rangeStrings = ((String)this.params.get(key)).split("-");

        if (rangeStrings.length > 0)
        {
          priceJson.put("from", rangeStrings[0]);
        }

        if (rangeStrings.length > 1)
        {
          priceJson.put("to", rangeStrings[1]);
        }

        if (this.params.containsKey("currency"))
        {
          priceJson.put("currency", (String)this.params.get("currency"));
        }

        request.put("price", priceJson);
      }
      else if ("displayurl".equals(key))
      {
        // This branch and the next two rename keys for the request: displayurl becomes host, sale
        // becomes on_sale, and tid becomes thing_id.
        request.put("host", this.params.get(key));
      }
      else if ("sale".equals(key))
      {
        request.put("on_sale", this.params.get(key));
      }
      else if ("tid".equals(key))
      {
        request.put("thing_id", this.params.get(key));
      }
      else if ("discount".equals(key))
      {
        // The stored discount value must be JSON object text; it is parsed here and sent as a
        // nested object.
        request.put("discount", new JsonObject((String)this.params.get(key)));
      }
      else
      {
        request.put(key, this.params.get(key));
      }
    }

    return request;
  }

  public boolean isNoRefinements()
  {
    return this.noRefinements;
  }

  public void setNoRefinements(boolean noRefinements)
  {
    this.noRefinements = noRefinements;
  }

  public String getDisplayLabel()
  {
    // The alias changes only the displayed text; getKey still derives from the label, while equals
    // compares both label and alias.
    return this.alias == null ? this.label : this.alias;
  }

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this) {
      return true;
    }
    if (!(o instanceof SearchFilter)) {
      return false;
    }
    SearchFilter other = (SearchFilter)o;

    if (this.params != null)
    {
      // Maps must have the same size and keys; a null or empty value matches another null or empty
      // value, and any other pair must be equal.
      if ((other.params == null) || (this.params.size() != other.params.size()))
      {
        return false;
      }
      Iterator iterator = this.params.keySet().iterator();
      while (iterator.hasNext())
      {
        String key = (String)iterator.next();
        if (!other.params.containsKey(key))
        {
          return false;
        }
        String value1 = (String)this.params.get(key);
        String value2 = (String)other.params.get(key);

        if (TextUtils.isEmpty(value1))
        {
          if (TextUtils.isEmpty(value2))
            continue;
          return false;
        }

        if (!value1.equals(value2))
        {
          return false;
        }
      }
    }
    else if (other.params != null)
    {
      return false;
    }

    // Type is compared by identity; label and alias follow the same rule that an empty value
    // matches an empty one.
    return (this.filterType == other.filterType) && (TextUtils.isEmpty(this.label) ? TextUtils.isEmpty(other.label) : this.label.equals(other.label)) && (TextUtils.isEmpty(this.alias) ? TextUtils.isEmpty(other.alias) : this.alias.equals(other.alias));
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(this.params, this.filterType, this.label, this.alias);
  }

  /**
   * Example: label "Red", type PVSearchFilterTypeColor and params {color=red} print "Red<10,
   * {color=red}>".
   */
  @Override
  public String toString()
  {
    // Prints "null" for the type if filterType is null, as it is for a filter built with no JSON.
    return String.format("%s<%d, %s>", new Object[] { this.label, this.filterType == null ? null : Integer.valueOf(this.filterType.ordinal()), this.params.toString() });
  }

  public static enum PriceFilterRange
  {
    PriceFilterRangeOneDollarSign, PriceFilterRangeTwoDollarSigns, PriceFilterRangeThreeDollarSigns, PriceFilterRangeFourDollarSigns, PriceFilterRangeAny;
  }

  /**
   * Declaration order matters because toString prints the ordinal; PVSearchFilterTypeUser is never
   * returned by filterTypeForName.
   */
  public static enum SearchFilterType
  {
    PVSearchFilterTypeNone, PVSearchFilterTypeQuery, PVSearchFilterTypeCategory, PVSearchFilterTypeBrand, PVSearchFilterTypeDisplayURL, PVSearchFilterTypeOnSale, PVSearchFilterTypeNewlyArrived, PVSearchFilterTypeSize, PVSearchFilterTypeDiscount, PVSearchFilterTypePriceRange, PVSearchFilterTypeColor, PVSearchFilterTypeText, PVSearchFilterTypeUser;
  }
}
