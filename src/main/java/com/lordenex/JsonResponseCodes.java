package com.lordenex;

/**
 * Marks a class that turns web app answers into response codes; it declares no members.
 */
public interface JsonResponseCodes {
}
