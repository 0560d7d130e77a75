/*
 * Keeps identity-based IDs for copy objects while they are detached and drops them once they
 * attach to this XMI resource. DataTypeEObjectBase registers copies whenever their container or
 * resource changes, and attachedHelper unregisters them.
 */
package emf.support;

import java.util.Map;

import net.dalvavo.emf.common.ecore.ExtendedEObject;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

public class DetachedIdResource
		extends XMIResourceImpl {

	public DetachedIdResource() {
		super();
	}

	public DetachedIdResource(URI uri) {
		super(uri);
	}

	public static void registerDetached(ExtendedEObject eObject) {
		if (eObject.isCopy()) {
			String id = detachedId(eObject);
			// putIfAbsent keeps any ID already recorded for this object.
			DETACHED_EOBJECT_TO_ID_MAP.putIfAbsent(eObject, id);
		}
	}

	public static void unregisterDetached(XMLResourceImpl res, EObject eObject) {
		if (eObject instanceof ExtendedEObject && ((ExtendedEObject) eObject).isCopy()) {
			String id = detachedId(eObject);
			// The two-argument remove deletes each entry only while it still pairs this object
			// with this ID.
			DETACHED_EOBJECT_TO_ID_MAP.remove(eObject, id);
			Map<EObject, String> eObjectToIDMap = res.getEObjectToIDMap();
			if (eObjectToIDMap != null) {
				eObjectToIDMap.remove(eObject, id);
			}
			Map<String, EObject> idToEObjectMap = res.getIDToEObjectMap();
			if (idToEObjectMap != null) {
				idToEObjectMap.remove(id, eObject);
			}
		}
	}

	public static void clearDetached(XMLResourceImpl res, EObject eObject) {
		// Intentionally does nothing
	}

	@Override
	protected void attachedHelper(EObject eObject) {
		super.attachedHelper(eObject);
		unregisterDetached(this, eObject);
	}

	@Override
	protected void detachedHelper(EObject eObject) {
		super.detachedHelper(eObject);
		clearDetached(this, eObject);
	}

	protected static String detachedId(EObject eObject) {
		// For example, an identity hash of 255 gives DataType:ff; the same object always yields
		// the same string.
		return "DataType:" + Integer.toHexString(System.identityHashCode(eObject));
	}

}
