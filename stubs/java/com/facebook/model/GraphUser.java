// Stand-in for the Facebook SDK 3.x (GraphUser): the Graph "me" user; the app reads only its id.
package com.facebook.model;

public interface GraphUser {
    String getId();
}
