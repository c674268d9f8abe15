package com.talnorio.api.resources.interfaces;

/**
 * A tag placed on a photo attachment: a body of a type at a point of the photo.
 */
public interface ITag extends IResourceObject {

    String getBody();

    String getType();

    int getX();

    int getY();

}
