/*
 * Abstract base type for the per-item model objects that a data source keeps beside each entity.
 */
package com.norlarix.data.cache;

public abstract class DataSourceItem {

}
