/*
 * Common interface for leaf fields and child-holding composites built during reflection.
 */
package com.ixmeto.rtd.enabler.xml;

public interface XmlNode {

	public String getName();

	public void setName(String val);

	public abstract void setValue(String val);

	public abstract void addField(XmlNode field);
}
