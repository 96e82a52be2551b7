/*
 * Empty interface with no methods; CodeMessage implements it.
 */
package com.ralnodor.hdketang.entity;

public interface ApplicationEntity {
}
