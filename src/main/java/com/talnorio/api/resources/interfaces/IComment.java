/*
 * A comment resource holding only a text body and its sender as a brief person.
 */
package com.talnorio.api.resources.interfaces;

public interface IComment extends IResourceObject  {

    String getBody();

    IBriefPerson getSender();

    void setBody(String body);

    void setSender(IBriefPerson sender);

}
