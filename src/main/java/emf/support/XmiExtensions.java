package emf.support;

import java.util.Map;
import java.util.Objects;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * Utility class that provides extension extraction and creation support for XMI files.
 */
public class XmiExtensions
{
	/** Element name for XMI extensions ({@value} ) */
	public static final String EXTENSION_ELEMENT = "Extension";

	/** Attribute name for the extender attribute in an extension ({@value}) */
	public static final String EXTENDER_ATTRIBUTE = "extender";

	/** Attribute name for the extender id attribute in an extension ({@value}) */
	public static final String EXTENDER_ID_ATTRIBUTE = "extenderID";

	/** Element name for XMI documentation ({@value} ) */
	public static final String DOCUMENTATION_ELEMENT = "Documentation";

	/** Attribute name for the additional contact attribute in documentation ({@value}) */
	public static final String CONTACT_ATTRIBUTE = "contact";

	/** Attribute name for the exporter attribute in documentation ({@value}) */
	public static final String EXPORTER_ATTRIBUTE = "exporter";

	/** Attribute name for the exporter version attribute in documentation ({@value}) */
	public static final String EXPORTER_VERSION_ATTRIBUTE = "exporterVersion";

	/** Element name for the long description element in documentation ({@value}) */
	public static final String LONG_DESCRIPTION_ELEMENT = "longDescription";

	/** Element name for the short description element in documentation ({@value}) */
	public static final String SHORT_DESCRIPTION_ELEMENT = "shortDescription";

	/** Element name for the notice element in documentation ({@value}) */
	public static final String NOTICE_ELEMENT = "notice";

	/** Element name for the owner element in documentation ({@value}) */
	public static final String OWNER_ELEMENT = "owner";

	/** Attribute name for the timestamp attribute in documentation ({@value}) */
	public static final String TIMESTAMP_ATTRIBUTE = "timestamp";

	/**
	 * Returns the default instance for {@link ExtendedMetaData}.
	 * @param resource the resource to provide the data from
	 * @return the extended extendedMetaData if there's any.
	 * @throws NullPointerException if the resource is {@code null}
	 */
	public static ExtendedMetaData getExtendedMetaData(XMLResource resource)
	{
		// The resource must not be null. Only the resource's default save options are read, so
		// metadata passed just in per-call save options is not seen here.
		Objects.requireNonNull(resource, "resource");

		final Object extendedMetaData =
				resource.getDefaultSaveOptions().get(XMLResource.OPTION_EXTENDED_META_DATA);

		// Any other value stored under the option, including a Boolean flag or no entry at all,
		// yields null, so callers must handle a null result.
		return extendedMetaData instanceof ExtendedMetaData ? (ExtendedMetaData)extendedMetaData : null;
	}

	/**
	 * Returns whether a namespace is the normative standardized namespace for Extensions and Documentation.
	 * @param namespace the namespace to check.
	 * @return {@code true} if the namespace is one of the standardized namespaces; {@code false} otherwise.
	 */
	public static boolean isXmiNamespace(String namespace)
	{
		// A null namespace is never an XMI namespace.
		if (namespace != null)
		{
			// The versions can differ, so check the common part of the namespace.
			if (namespace.startsWith("http://www.omg.org/spec/XMI/"))
			{
				return true;
			}

			// This older namespace is matched exactly, so any other version under this host is
			// rejected.
			if (namespace.equals(XMIResource.XMI_2_1_URI))
			{
				return true;
			}

			// This is EMF's own XMI namespace constant, also matched exactly.
			if (namespace.equals(XMIResource.XMI_URI))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the {@link AnyType} that represents extended content associated with the object,
	 * creating and registering a new one if there is none yet.
	 * @param resource the resource to lookup or create the extension with.
	 * @param eObject the object to lookup or create the extension for.
	 * @return the extended data for the given object.
	 * @throws NullPointerException of the resource or object is {@code null}.
	 * @see #getOrCreateExtenderExtension(ExtendedMetaData, XMIResource, EObject, String)
	 */
	@SuppressWarnings("unchecked")
	public static AnyType getOrCreateAnyType(XMLResource resource, EObject eObject)
	{
		Objects.requireNonNull(resource, "resource");
		Objects.requireNonNull(eObject, "eObject");

		// The extension map belongs to the resource; the AnyType stored in it for an object holds
		// that object's extension content.
		final Map<EObject, AnyType> eObjectToExtensionMap = resource.getEObjectToExtensionMap();
		AnyType anyType = eObjectToExtensionMap.get(eObject);
		// The AnyType is created lazily. Every caller of this method, including the plain getters
		// getExtensions and getDocumentations, therefore registers an empty entry for the object
		// as a side effect.
		if (anyType == null)
		{
			anyType = XMLTypeFactory.eINSTANCE.createAnyType();
			eObjectToExtensionMap.put(eObject, anyType);
		}

		return anyType;
	}

	/**
	 * Returns an extension for the object with the specified extender.
	 * @param extendedMetaData the extended metadata to use.
	 * @param resource the resource to lookup or create the extension with.
	 * @param eObject the object to lookup or create the extension for.
	 * @param extender the extender to check for the extender extension.
	 * @return an extender extension for the given object.
	 * @throws NullPointerException if either of the {@code extendedMetaData}, {@code resource},
	 *     or {@code eObject} arguments is {@code null}.
	 * @see #getOrCreateAnyType(XMLResource, EObject)
	 */
	public static AnyType getOrCreateExtenderExtension
		(ExtendedMetaData extendedMetaData, XMIResource resource, EObject eObject, String extender)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");
		Objects.requireNonNull(resource, "resource");
		Objects.requireNonNull(eObject, "eObject");

		// The extender is an unqualified attribute (null namespace). The lookup below and the add
		// further down must use this same feature, or existing extensions would never match.
		final EStructuralFeature extenderFeature = extendedMetaData.demandFeature(null, EXTENDER_ATTRIBUTE, false);
		final EList<AnyType> extensions = getExtensions(extendedMetaData, resource, eObject);
		for (AnyType anyType : extensions)
		{
			// Objects.equals lets a null extender match an extension that has no extender
			// attribute. The first match wins, so later duplicates are never returned.
			if (Objects.equals(extender, anyType.getAnyAttribute().get(extenderFeature, true)))
			{
				return anyType;
			}
		}

		// This is a new extension, so just add it.
		final AnyType anyType = createExtension(extendedMetaData, resource);
		// With a null extender no attribute is written, so a later call with null finds this
		// extension through the null match above.
		if (extender != null)
		{
			anyType.getAnyAttribute().add(extenderFeature, extender);
		}

		// The list is a live view of the object's mixed content, so adding to it is what attaches
		// the new extension to the object.
		extensions.add(anyType);

		return anyType;
	}

	/**
	 * Returns all extension data for the object.
	 * @param extendedMetaData the extended metadata to use.
	 * @param resource the resource to lookup or create the extensions with.
	 * @param eObject the object to lookup or create the extensions for.
	 * @return a list of all the extensions for the given object.
	 * @throws NullPointerException if either of the {@code extendedMetaData}, {@code resource},
	 *     or {@code eObject} arguments is {@code null}.
	 * @see #getOrCreateAnyType(XMLResource, EObject)
	 */
	@SuppressWarnings("unchecked")
	public static EList<AnyType> getExtensions(ExtendedMetaData extendedMetaData, XMIResource resource, EObject eObject)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");
		Objects.requireNonNull(resource, "resource");
		Objects.requireNonNull(eObject, "eObject");

		// Extension elements live in the resource's own XMI namespace and are demanded as an
		// element and a reference, because their values are AnyType objects rather than text.
		final EStructuralFeature extensionFeature = extendedMetaData.demandFeature
			(resource.getXMINamespace(), EXTENSION_ELEMENT, true, true);

		// The returned list is live: adding to or removing from it changes the object's extension
		// content directly.
		return (EList<AnyType>)(EList<?>)getOrCreateAnyType(resource, eObject).getMixed().list(extensionFeature);
	}

	/**
	 * Returns whether the given anyType is a {@value #DOCUMENTATION_ELEMENT} element in the standard namespace.
	 * It ignore attributes that clients can add.
	 * @param extendedMetaData the metadata to use for the namespace of the class.
	 * @param anyType the anyType to check for being a documentation element.
	 * @return {@code true} of the anyType is a {@code Documentation} element; {@code false} otherwise.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code anyType}
	 * arguments is {@code null}.
	 */
	public static boolean isDocumentation(ExtendedMetaData extendedMetaData, AnyType anyType)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");
		Objects.requireNonNull(anyType, "anyType");

		// Only the class name and its namespace are compared. Attributes such as exporter do not
		// affect the result, and a class with no namespace never matches.
		final EClass eClass = anyType.eClass();
		return eClass != null && DOCUMENTATION_ELEMENT.equals(eClass.getName()) &&
		       isXmiNamespace(extendedMetaData.getNamespace(eClass));
	}

	/**
	 * Returns a documentation for the object with the specified exporter.
	 * @param extendedMetaData the extended metadata to use.
	 * @param resource the resource to lookup or create the documentation with.
	 * @param eObject the object to lookup or create the documentation for.
	 * @param exporter the exporter to check for the documentation.
	 * @return an exporter documentation for the given object.
	 * @throws NullPointerException if either of the {@code extendedMetaData}, {@code resource},
	 *     or {@code eObject} arguments is {@code null}.
	 * @see #getOrCreateAnyType(XMLResource, EObject)
	 */
	public static AnyType getOrCreateExporterExtension
	(ExtendedMetaData extendedMetaData, XMIResource resource, EObject eObject, String exporter)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");
		Objects.requireNonNull(resource, "resource");
		Objects.requireNonNull(eObject, "eObject");

		// Same rules as the extender lookup. A null exporter matches a documentation entry without
		// an exporter attribute, and the first match wins.
		final EStructuralFeature exporterFeature =
				extendedMetaData.demandFeature(null, EXPORTER_ATTRIBUTE, false);
		final EList<AnyType> documentations = getDocumentations(extendedMetaData, resource, eObject);
		for (AnyType anyType : documentations)
		{
			if (Objects.equals(exporter, anyType.getAnyAttribute().get(exporterFeature, true)))
			{
				return anyType;
			}
		}

		// This is a new documentation, so just add it.
		final AnyType anyType = createDocumentation(extendedMetaData, resource);
		// With a null exporter no attribute is written, so a later call with null finds this entry
		// again.
		if (exporter != null)
		{
			anyType.getAnyAttribute().add(exporterFeature, exporter);
		}

		documentations.add(anyType);

		return anyType;
	}

	/**
	 * Returns all documentation entries for the given object.
	 * @param extendedMetaData the extended metadata to use.
	 * @param resource the resource to lookup or create the documentation with.
	 * @param eObject the object to lookup or create the documentation for.
	 * @return a list of all the documentation entries for the given object.
	 * @throws NullPointerException if either of the {@code extendedMetaData}, {@code resource},
	 *     or {@code eObject} arguments is {@code null}.
	 * @see #getOrCreateAnyType(XMLResource, EObject)
	 */
	@SuppressWarnings("unchecked")
	public static EList<AnyType> getDocumentations
	(ExtendedMetaData extendedMetaData, XMIResource resource, EObject eObject)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");
		Objects.requireNonNull(resource, "resource");
		Objects.requireNonNull(eObject, "eObject");

		// Documentation elements share the resource's XMI namespace with extensions. Only the
		// element name separates the two lists.
		final EStructuralFeature documentationFeature = extendedMetaData.demandFeature
			(resource.getXMINamespace(), DOCUMENTATION_ELEMENT, true, true);

		return (EList<AnyType>)(EList<?>)getOrCreateAnyType(resource, eObject).getMixed().list(documentationFeature);
	}

	/**
	 * Creates an anyType that reflects an {@value #EXTENSION_ELEMENT} element.
	 * @param extendedMetaData the metadata instance to use for creating anyType.
	 * @param resource the resource that determines the namespace for the element.
	 * @return a new anyType.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code resource}
	 * arguments is {@code null}.
	 * @see #createAnyType(ExtendedMetaData, String, String)
	 */
	public static AnyType createExtension(ExtendedMetaData extendedMetaData, XMIResource resource)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");
		Objects.requireNonNull(resource, "resource");

		return createAnyType(extendedMetaData, resource.getXMINamespace(), EXTENSION_ELEMENT);
	}

	/**
	 * Creates an anyType that reflects an {@value #DOCUMENTATION_ELEMENT} element.
	 * @param extendedMetaData the metadata instance to use for creating anyType.
	 * @param resource the resource that determines the namespace for the element.
	 * @return a new anyType.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code resource}
	 * arguments is {@code null}.
	 * @see #createAnyType(ExtendedMetaData, String, String)
	 */
	public static AnyType createDocumentation(ExtendedMetaData extendedMetaData, XMIResource resource)
	{
		return createAnyType(extendedMetaData, resource.getXMINamespace(), DOCUMENTATION_ELEMENT);
	}

	/**
	 * Creates an anyType that reflects an element in the given namespace and name.
	 * @param extendedMetaData the metadata instance to use for creating anyType.
	 * @param namespace the namespace of the element.
	 * @param name the name of the element.
	 * @return a new anyType.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code name}
	 * arguments is {@code null}.
	 */
	public static AnyType createAnyType(ExtendedMetaData extendedMetaData, String namespace, String name)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");

		Objects.requireNonNull(name, "name");

		// The namespace may be null. The cast relies on the demanded class producing AnyType
		// instances. A null class gives a null result, so callers that dereference the result
		// immediately need a non-null class here.
		final EClass eClass = (EClass)extendedMetaData.demandType(namespace, name);
		return eClass != null ? (AnyType)EcoreUtil.create(eClass) : null;
	}

	/**
	 * Adds the {@value #EXTENDER_ATTRIBUTE} attribute to the given extension.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the extension to set the extender on.
	 * @param extender the value of the extender attribute.
	 */
	public static void setExtender(ExtendedMetaData extendedMetaData, AnyType anyType, String extender)
	{
		final EStructuralFeature extenderFeature = extendedMetaData.demandFeature
			(null, EXTENDER_ATTRIBUTE, false, false);

		// The type is set on the shared demanded feature before the value is added, so the value
		// is written as an XML string. Every setter below repeats this on each call.
		extenderFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getAnyAttribute().add(extenderFeature, extender);
	}

	/**
	 * Adds the {@value #EXTENDER_ID_ATTRIBUTE} attribute to the given extension.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the extension to set the extenderId on.
	 * @param extenderId the value of the extenderId attribute.
	 */
	public static void setExtenderID(ExtendedMetaData extendedMetaData, AnyType anyType, String extenderId)
	{
		final EStructuralFeature extenderIdFeature = extendedMetaData.demandFeature
			(null, EXTENDER_ID_ATTRIBUTE, false, false);

		extenderIdFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getAnyAttribute().add(extenderIdFeature, extenderId);
	}

	/**
	 * Returns the value of the {@value #CONTACT_ATTRIBUTE} attribute in the given <code>anyType</code>.
	 * @param anyType the extension whose contact is to be returned.
	 * @return the value of the {@code contactAttribute}.
	 */
	public static String getContact(AnyType anyType)
	{
		return getFeatureValue(anyType, CONTACT_ATTRIBUTE);
	}

	/**
	 * Adds the {@value #CONTACT_ATTRIBUTE} to the given anyType.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the anyType to set the contact on.
	 * @param contact the value to add.
	 */
	public static void setContact(ExtendedMetaData extendedMetaData, AnyType anyType, String contact)
	{
		final EStructuralFeature contactFeature = extendedMetaData.demandFeature
			(null, CONTACT_ATTRIBUTE, false, false);

		contactFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getAnyAttribute().add(contactFeature, contact);
	}

	/**
	 * Returns the value of the {@value #EXPORTER_ATTRIBUTE} attribute in the given <code>anyType</code>.
	 * @param anyType the extension whose exporter is to be returned.
	 * @return the value of the {@code exporterAttribute}.
	 */
	public static String getExporter(AnyType anyType)
	{
		return getFeatureValue(anyType, EXPORTER_ATTRIBUTE);
	}

	/**
	 * Adds the {@value #EXPORTER_ATTRIBUTE} to the given anyType.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the anyType to set the exporter on.
	 * @param exporter the value to add.
	 */
	public static void setExporter(ExtendedMetaData extendedMetaData, AnyType anyType, String exporter)
	{
		final EStructuralFeature exporterFeature = extendedMetaData.demandFeature
			(null, EXPORTER_ATTRIBUTE, false, false);

		exporterFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getAnyAttribute().add(exporterFeature, exporter);
	}

	/**
	 * Returns the value of the {@value #EXPORTER_VERSION_ATTRIBUTE} attribute in the given <code>anyType</code>.
	 * @param anyType the extension whose exporter version is to be returned.
	 * @return the value of the {@code exporterVersionAttribute}.
	 */
	public static String getExporterVersion(AnyType anyType)
	{
		return getFeatureValue(anyType, EXPORTER_VERSION_ATTRIBUTE);
	}

	/**
	 * Adds the {@value #EXPORTER_VERSION_ATTRIBUTE} to the given anyType.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the anyType to set the exporter version on.
	 * @param exporterVersion the value to add.
	 */
	public static void setExporterVersion(ExtendedMetaData extendedMetaData, AnyType anyType, String exporterVersion)
	{
		final EStructuralFeature exporterVersionFeature = extendedMetaData.demandFeature
			(null, EXPORTER_VERSION_ATTRIBUTE, false, false);

		exporterVersionFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getAnyAttribute().add(exporterVersionFeature, exporterVersion);
	}

	/**
	 * Returns the value of the {@value #LONG_DESCRIPTION_ELEMENT} element in the given <code>anyType</code>.
	 * @param anyType the extension whose long description is to be returned.
	 * @return the value of the {@code longDescription}.
	 */
	public static String getLongDescription(AnyType anyType)
	{
		return getFeatureValue(anyType, LONG_DESCRIPTION_ELEMENT);
	}

	/**
	 * Adds the {@value #LONG_DESCRIPTION_ELEMENT} to the given anyType.
	 * @param extendedMetaData the metadata instance to use for creating the element.
	 * @param anyType the anyType to add the long description to.
	 * @param longDescription the value to add.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code anyType}
	 * arguments is {@code null}.
	 */
	public static void setLongDescription
		(ExtendedMetaData extendedMetaData, AnyType anyType, String longDescription)
	{
		// This is demanded as an element but not a reference, so the string becomes a child
		// element with text content inside the mixed content rather than an attribute.
		final EStructuralFeature lineFeature = extendedMetaData.demandFeature
			(null, LONG_DESCRIPTION_ELEMENT, true, false);

		lineFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getMixed().add(lineFeature, longDescription);
	}

	/**
	 * Returns the value of the {@value #SHORT_DESCRIPTION_ELEMENT} element in the given <code>anyType</code>.
	 * @param anyType the extension whose short description is to be returned.
	 * @return the value of the {@code shortDescription}.
	 */
	public static String getShortDescription(AnyType anyType)
	{
		return getFeatureValue(anyType, SHORT_DESCRIPTION_ELEMENT);
	}

	/**
	 * Adds the {@value #SHORT_DESCRIPTION_ELEMENT} to the given anyType.
	 * @param extendedMetaData the metadata instance to use for creating the element.
	 * @param anyType the anyType to add the short description to.
	 * @param shortDescription the value to add.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code anyType}
	 * arguments is {@code null}.
	 */
	public static void setShortDescription
		(ExtendedMetaData extendedMetaData, AnyType anyType, String shortDescription)
	{
		final EStructuralFeature lineFeature = extendedMetaData.demandFeature
			(null, SHORT_DESCRIPTION_ELEMENT, true, false);

		lineFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getMixed().add(lineFeature, shortDescription);
	}

	/**
	 * Returns the value of the {@value #NOTICE_ELEMENT} element in the given <code>anyType</code>.
	 * @param anyType the extension whose notice is to be returned.
	 * @return the value of the {@code notice}.
	 */
	public static String getNotice(AnyType anyType)
	{
		return getFeatureValue(anyType, NOTICE_ELEMENT);
	}

	/**
	 * Adds the {@value #NOTICE_ELEMENT} to the given anyType.
	 * @param extendedMetaData the metadata instance to use for creating the element.
	 * @param anyType the anyType to add the notice to.
	 * @param notice the value to add.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code anyType}
	 * arguments is {@code null}.
	 */
	public static void setNotice
	(ExtendedMetaData extendedMetaData, AnyType anyType, String notice)
	{
		final EStructuralFeature lineFeature = extendedMetaData.demandFeature
			(null, NOTICE_ELEMENT, true, false);

		lineFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getMixed().add(lineFeature, notice);
	}

	/**
	 * Returns the value of the {@value #OWNER_ELEMENT} element in the given <code>anyType</code>.
	 * @param anyType the extension whose owner is to be returned.
	 * @return the value of the {@code owner}.
	 */
	public static String getOwner(AnyType anyType)
	{
		return getFeatureValue(anyType, OWNER_ELEMENT);
	}

	/**
	 * Adds the {@value #OWNER_ELEMENT} to the given anyType.
	 * @param extendedMetaData the metadata instance to use for creating the element.
	 * @param anyType the anyType to add the owner to.
	 * @param owner the value to add.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code anyType}
	 * arguments is {@code null}.
	 */
	public static void setOwner(ExtendedMetaData extendedMetaData, AnyType anyType, String owner)
	{
		final EStructuralFeature lineFeature = extendedMetaData.demandFeature
			(null, OWNER_ELEMENT, true, false);

		lineFeature.setEType(XMLTypePackage.Literals.STRING);

		anyType.getMixed().add(lineFeature, owner);
	}

	/**
	 * Adds the {@value #TIMESTAMP_ATTRIBUTE} to the given anyType.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the anyType to set the timestamp on.
	 * @param timestamp the value to add.
	 * @throws NullPointerException if either of the {@code extendedMetaData} or {@code anyType}
	 * arguments is {@code null}.
	 */
	public static void setTimestamp
		(ExtendedMetaData extendedMetaData, AnyType anyType, XMLGregorianCalendar timestamp)
	{
		final EStructuralFeature timestampFeature = extendedMetaData.demandFeature
			(null, TIMESTAMP_ATTRIBUTE, false, false);

		// The dateTime type lets the XMLGregorianCalendar value be converted as xsd:dateTime
		// instead of a plain string.
		timestampFeature.setEType(XMLTypePackage.Literals.DATE_TIME);

		anyType.getAnyAttribute().add(timestampFeature, timestamp);
	}

	/**
	 * Returns the feature value for a feature with the given name.
	 * @param anyType the anyType used to lookup the value.
	 * @param name the name of the  feature.
	 * @return the value of the feature, if it has one.
	 * @throws NullPointerException if either of the {@code anyType}, or
	 * {@code name} arguments is {@code null}.
	 */
	public static String getFeatureValue(AnyType anyType, String name)
	{
		Objects.requireNonNull(anyType, "anyType");

		Objects.requireNonNull(name, "name");

		// The package of the anyType's own class limits element references below to those declared
		// in the same package or in the null namespace, where the setters above put their elements.
		final EClass eClass = anyType.eClass();
		final EPackage ePackage = eClass != null ? eClass.getEPackage() : null;
		// Elements are searched before attributes, so a child element with this name hides an
		// attribute with the same name.
		for (FeatureMap.Entry entry : anyType.getAny())
		{
			final EStructuralFeature feature = entry.getEStructuralFeature();
			if (name.equals(feature.getName()))
			{
				if (feature instanceof EAttribute)
				{
					// A feature whose value is null yields an empty string rather than null. Null
					// is kept to mean that nothing matched.
					return Objects.toString(entry.getValue(), "");
				}
				else if (feature instanceof EReference)
				{
					final EClass containingClass = feature.getEContainingClass();
					// A same-named element reference from another namespaced package is skipped,
					// and the search continues.
					if (containingClass != null && (containingClass.getEPackage() == ePackage
						|| containingClass.getEPackage().getNsURI() == null))
					{
						final Object value = entry.getValue();
						if (value instanceof AnyType)
						{
							// This returns from the first matching AnyType even when it has no
							// text, so the result can be null while later same-named entries are
							// never examined.
							return getTextValue((AnyType)value);
						}
					}
				}
			}
		}

		// Attributes are reached only when no element produced a value. Same-named references are
		// ignored here.
		for (FeatureMap.Entry entry : anyType.getAnyAttribute())
		{
			final EStructuralFeature feature = entry.getEStructuralFeature();
			if (name.equals(feature.getName()))
			{
				if (feature instanceof EAttribute)
				{
					return Objects.toString(entry.getValue(), "");
				}
			}
		}

		// Null means that neither an element nor an attribute with this name was found.
		return null;
	}

	/** Returns the first text content of the given anyType, or {@code null} if it has none. */
	static String getTextValue(AnyType anyType)
	{
		for (FeatureMap.Entry entry : anyType.getMixed())
		{
			// Only text entries count, and only the first one is returned. Text that follows a
			// comment or a child element is ignored.
			if (entry.getEStructuralFeature() == XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT)
			{
				return Objects.toString(entry.getValue(), "");
			}
		}

		return null;
	}

	/**
	 * Adds a value for the attribute with the given namespace and name.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the anyType to add the value to.
	 * @param namespace the namespace of the feature.
	 * @param name the name of the  feature.
	 * @param value the value of the feature.
	 */
	public static void addAttributeValue
		(ExtendedMetaData extendedMetaData, AnyType anyType, String namespace, String name, Object value)
	{
		// This overload is picked when the static type is not EObject. The runtime check still
		// gives EObject values a reference feature, so both overloads demand the same feature for
		// the same value.
		addAttributeValue(extendedMetaData, anyType, namespace, name, value instanceof EObject, value);
	}

	/**
	 * Adds the given object as a value for the attribute with the given namespace and name.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the anyType to add the value to.
	 * @param namespace the namespace of the feature.
	 * @param name the name of the  feature.
	 * @param eObject the value of the feature.
	 */
	public static void addAttributeValue
		(ExtendedMetaData extendedMetaData, AnyType anyType, String namespace, String name, EObject eObject)
	{
		// A static EObject type always demands a reference feature.
		addAttributeValue(extendedMetaData, anyType, namespace, name, true, eObject);
	}

	/**
	 * Returns the first mixed object of the given class under the element with the given namespace and name,
	 * creating and adding a new one if there is none.
	 * @param extendedMetaData the metadata instance to use for creating the element.
	 * @param anyType the anyType used to lookup the value.
	 * @param namespace the namespace of the feature.
	 * @param name the name of the  feature.
	 * @param eClass the class of the object.
	 * @return the existing or newly created object.
	 */
	public static EObject getOrAddMixedObject
		(ExtendedMetaData extendedMetaData, AnyType anyType, String namespace, String name, EClass eClass)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");

		Objects.requireNonNull(anyType, "anyType");

		Objects.requireNonNull(name, "name");

		Objects.requireNonNull(eClass, "eClass");

		// The element is demanded as a reference because it holds objects. The namespace may be
		// null; the name must not be.
		final EStructuralFeature feature = extendedMetaData.demandFeature(namespace, name, true, true);
		final EList<Object> values = anyType.getMixed().list(feature);

		// The first entry that is an instance of eClass or a subclass is returned. Entries of
		// other classes under the same element are left as they are.
		for (Object object : values)
		{
			if (eClass.isInstance(object))
			{
				return (EObject)object;
			}
		}

		// A new instance is created only when none exists, so repeated calls reuse one child.
		final EObject eObject = EcoreUtil.create(eClass);
		values.add(eObject);

		return eObject;
	}

	/**
	 * Adds a value for the element with the given namespace and name.
	 * @param extendedMetaData the metadata instance to use for creating the element.
	 * @param anyType the anyType to add the value to.
	 * @param namespace the namespace of the feature.
	 * @param name the name of the  feature.
	 * @param value the value of the feature.
	 */
	public static void addElementValue
		(ExtendedMetaData extendedMetaData, AnyType anyType, String namespace, String name, Object value)
	{
		// As for attributes, the runtime type decides whether a reference feature is demanded.
		addElementValue(extendedMetaData, anyType, namespace, name, value instanceof EObject, value);
	}

	/**
	 * Adds the given object as a value for the element with the given namespace and name.
	 * @param extendedMetaData the metadata instance to use for creating the element.
	 * @param anyType the anyType to add the value to.
	 * @param namespace the namespace of the feature.
	 * @param name the name of the  feature.
	 * @param eObject the value of the feature.
	 */
	public static void addElementValue
		(ExtendedMetaData extendedMetaData, AnyType anyType, String namespace, String name, EObject eObject)
	{
		addElementValue(extendedMetaData, anyType, namespace, name, true, eObject);
	}

	/**
	 * Adds either the object or representative string as a value for the attribute with the given namespace and name.
	 * @param extendedMetaData the metadata instance to use for creating the attribute.
	 * @param anyType the anyType to add the value to.
	 * @param namespace the namespace of the feature.
	 * @param name the name of the  feature.
	 * @param isObject the feature is required to contain an object
	 * @param value the value of the feature.
	 */
	static void addAttributeValue(ExtendedMetaData extendedMetaData, AnyType anyType,
	  String namespace, String name, boolean isObject, Object value)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");

		Objects.requireNonNull(anyType, "anyType");

		Objects.requireNonNull(name, "name");

		Objects.requireNonNull(value, "value");

		// The value must not be null. The last demandFeature argument tells EMF whether the
		// attribute holds objects or data.
		final EStructuralFeature feature = extendedMetaData.demandFeature(namespace, name, false, isObject);
		anyType.getAnyAttribute().add(feature, value);
	}

	/**
	 * Adds either the object or representative string as a value for the element with the given namespace and name.
	 * @param extendedMetaData the metadata instance to use for creating the element.
	 * @param anyType the anyType to add the value to.
	 * @param namespace the namespace of the feature.
	 * @param name the name of the  feature.
	 * @param isObject the feature is required to contain an object
	 * @param value the value of the feature.
	 */
	static void addElementValue(ExtendedMetaData extendedMetaData, AnyType anyType,
	  String namespace, String name, boolean isObject, Object value)
	{
		Objects.requireNonNull(extendedMetaData, "extendedMetaData");

		Objects.requireNonNull(anyType, "anyType");

		Objects.requireNonNull(name, "name");

		Objects.requireNonNull(value, "value");

		// Element values go into the mixed content in insertion order, after any entries already
		// there.
		final EStructuralFeature feature = extendedMetaData.demandFeature(namespace, name, true, isObject);
		anyType.getMixed().add(feature, value);
	}

}
