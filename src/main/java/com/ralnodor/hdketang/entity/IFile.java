/*
 * Empty marker interface, so implementing it adds no methods.
 */
package com.ralnodor.hdketang.entity;

public interface IFile {
}
