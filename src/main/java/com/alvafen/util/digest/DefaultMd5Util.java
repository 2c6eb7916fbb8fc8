/*
 * Concrete subclass of the abstract Md5Util that adds nothing, so Md5Util's static methods can be
 * reached through a concrete class.
 */
package com.alvafen.util.digest;

public class DefaultMd5Util extends Md5Util {
}
