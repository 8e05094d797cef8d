/*
 * A help desk user, as HSCachedUser keeps one.
 */
package com.melnerix.helpstack.model;

import java.io.Serializable;

public class HSUser implements Serializable {
}
