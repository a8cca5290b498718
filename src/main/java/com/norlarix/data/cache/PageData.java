/*
 * Marker type letting PageResponse and ObjectResponse share one listener.
 */
package com.norlarix.data.cache;

public interface PageData {

}
