package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Builds XmlNode trees from getter values by reflection.
 */
public final class XmlReflector {

	/**
	 * Converts all persistent parameters in this object to XmlField parameters
	 * and stores them in List object.
	 * 
	 * @param item
	 * @param fields
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	static void populateFields(final Serializable item, final List fields) throws IllegalAccessException, InvocationTargetException {
		// getMethods order is not defined, so field order in the output can differ between runs.
		for (Method method : item.getClass().getMethods()) {
			if (method.getParameterTypes().length == 0 && isGetter(method)) {
				Object val = method.invoke(item);
				// Strips the get prefix, so getCardType becomes the field CardType.
				XmlField newField = new XmlField(method.getName().substring(3));
				// Skips names already present, so fields already in the list win over later
				// getters of the same name.
				if (!hasFieldNamed(newField.getName(), fields)) {
					fields.add(toField(val, newField));
				}
			}
		}
	}

	
	/**
	 * Converts object to a field
	 * 
	 * @param val
	 * @param field
	 * @return XmlNode
	 */
	private static XmlNode toField(final Object val,
			XmlField field) {

		// Null values become an empty string so each field still appears.
		if (val == null) {
			field.setValue("");
		} else if (val instanceof Calendar) {
			// Dates are written day/month/year and 24-hour time, for example 05/03/2021 14:07.
			field.setValue(CalendarUtils.getFormattedDate((Calendar) val,
					"%1$td/%1$tm/%1$tY %1$tR"));
		} else if (val.getClass().isPrimitive() || val instanceof String
				|| val.getClass().isEnum()) {
			field.setValue(val.toString());
		} else if (val instanceof Collection) {
			// Casts to List, so a Collection that is not a List throws ClassCastException.
			List list = (List) val;
			// Only the first element is checked for null; an empty list or one starting with null
			// is written as [].
			if (list.isEmpty() || list.get(0) == null) {
				field.setValue("[]");
				return field;
			}
			XmlCompositeField array = new XmlCompositeField(field.getName());
			for (int i = 0; i < list.size(); i++) {
				// Children are named after the parent with an index, for example Products [0].
				XmlField child = new XmlField(array.getName() + " [" + i + "]");
				array.addField(toField(list.get(i), child));
			}
			return array;
		} else if (val.getClass().isArray()) {
			if (val.getClass() == byte[].class) {
				field.setValue(""
						+ ByteUtils.byteArrayToString((byte[]) val));
			} else {
				// Other primitive arrays such as int[] cannot be cast to Object[] and throw
				// ClassCastException.
				Object[] elements = (Object[]) val;
				if (elements.length > 0 && elements[0] != null) {
					XmlCompositeField array = new XmlCompositeField(field
							.getName());
					for (int i = 0; i < elements.length; i++) {
						XmlField child = new XmlField(
								array.getName() + " [" + i + "]");
						array.addField(toField(elements[i], child));
					}
					return array;
				} else {
					field.setValue("[]");
				}
			}
		} else if (val.getClass().getName().startsWith("com.ixmeto")) {
			Method[] methods = val.getClass().getMethods();
			XmlCompositeField item = new XmlCompositeField(field.getName());
			addMethodFields(methods, item, val);
			return item;
		} else {
			field.setValue(val.toString());
		}
		return field;

	}

	/**
	 * Adds all methods fields to the object
	 * 
	 * @param methods
	 * @param item
	 * @param val
	 */
	private static void addMethodFields(final Method[] methods,
			final XmlCompositeField item, final Object val) {
		for (Method method : methods) {
			String name = method.getName();
			// Unlike populateFields, duplicate names are not checked here.
			if (name.startsWith("get") && !isExcludedMethod(name)) {
				if (method.getParameterTypes().length == 0) {
					XmlField field = new XmlField(name.substring(3));
					Object fieldValue = "";
					try {
						// A failing getter keeps the empty string, so the field is written with an
						// empty value.
						fieldValue = method.invoke(val);
					} catch (Exception e) {
						// a failing getter is written with an empty value
					}
					item.addField(toField(fieldValue, field));
				}
			}
		}
	}

	/**
	 * Helper method to determine if the passed in method should be excluded
	 * from all the queries
	 * 
	 * @param methodName
	 * @return <code>true</code> if the method should be excluded,
	 *         <code>false</code> otherwise
	 */
	private static boolean isExcludedMethod(final String methodName) {
		// Matching is exact and case-sensitive.
		boolean isExcluded = false;
		for (String excludedMethod : XmlConverter.EXCLUTED_METHODS) {
			if (methodName.equals(excludedMethod)) {
				isExcluded = true;
				break;
			}
		}
		return isExcluded;
	}

	private static boolean isGetter(final Method method) {
		if (method.getParameterTypes().length != 0) {
			return false;
		}
		if (!method.getName().startsWith("get")) {
			return false;
		}
		if (isExcludedMethod(method.getName())) {
			return false;
		}

		return true;
	}

	private static boolean hasFieldNamed(final String name,
			final List<XmlNode> fields) {
		for (XmlNode field : fields) {
			if (field.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

}
