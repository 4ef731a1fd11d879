/*
 * Declares an empty class in the http package with no members.
 */
package com.evvania.android.http;

public class ContactRequest {
}
