/*
 * Implements one path step. It holds a structural feature and an optional EClass, both as
 * references that resolve proxies on read, plus an inverse flag kept as a bit of the inherited
 * eFlags int. It also holds its containing FeaturePath, stored as the EMF container rather than in
 * a field. setPath, eInverseAdd, eInverseRemove and eBasicRemoveFromContainerFeature cooperate
 * with FeaturePathImpl's segment list so that both sides of the containment always agree. The
 * reflective eGet, eSet, eUnset and eIsSet methods map feature IDs to the typed accessors.
 */
package net.dalvavo.emf.common.auxiliary.impl;

import net.dalvavo.emf.common.auxiliary.AuxiliaryPackage;
import net.dalvavo.emf.common.auxiliary.FeaturePath;
import net.dalvavo.emf.common.auxiliary.FeatureSegment;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EModelElementImpl;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.common.util.CacheAdapter;

public class FeatureSegmentImpl extends EModelElementImpl implements FeatureSegment {

    /**
     * May hold an unresolved proxy until getFeature resolves it; basicGetFeature returns it raw.
     */
    protected EStructuralFeature feature;

    protected EClass eClass;

    protected static final boolean INVERSE_EDEFAULT;
    static {
        INVERSE_EDEFAULT = false;
    }

    /**
     * 1 << 8 is 256, the bit of eFlags that stores the inverse flag in place of a boolean field.
     */
    protected static final int INVERSE_EFLAG = 1 << 8;

    protected FeatureSegmentImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return AuxiliaryPackage.MetaObjects.featureSegmentClass;
    }

    @Override
    public EStructuralFeature getFeature() {
        // Only a proxy is resolved. The resolved object replaces the field, so later reads skip
        // resolution.
        if (this.feature != null && this.feature.eIsProxy()) {
            InternalEObject oldFeature = (InternalEObject) this.feature;
            this.feature = (EStructuralFeature) eResolveProxy(oldFeature);
            // A RESOLVE notification is sent only if resolution actually produced a different
            // object.
            if (this.feature != oldFeature) {
                if (eNotificationRequired()) {
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, AuxiliaryPackage.FEATURE_SEGMENT_FEATURE_ID, oldFeature,
                            this.feature));
                }
            }
        }
        return this.feature;
    }

    /**
     * Returns the stored value without resolving proxies, for callers such as eGet with resolve
     * false.
     */
    public EStructuralFeature basicGetFeature() {
        return this.feature;
    }

    @Override
    public void setFeature(EStructuralFeature newFeature) {
        EStructuralFeature oldFeature = this.feature;
        this.feature = newFeature;
        // Notifies even when the new value equals the old one.
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, AuxiliaryPackage.FEATURE_SEGMENT_FEATURE_ID, oldFeature,
                    this.feature));
        }
    }

    @Override
    public EClass getEClass() {
        if (this.eClass != null && this.eClass.eIsProxy()) {
            InternalEObject oldEClass = (InternalEObject) this.eClass;
            this.eClass = (EClass) eResolveProxy(oldEClass);
            if (this.eClass != oldEClass) {
                if (eNotificationRequired()) {
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, AuxiliaryPackage.FEATURE_SEGMENT_ECLASS_ID, oldEClass,
                            this.eClass));
                }
            }
        }
        return this.eClass;
    }

    public EClass basicGetEClass() {
        return this.eClass;
    }

    @Override
    public void setEClass(EClass newEClass) {
        EClass oldEClass = this.eClass;
        this.eClass = newEClass;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, AuxiliaryPackage.FEATURE_SEGMENT_ECLASS_ID, oldEClass, this.eClass));
        }
    }

    @Override
    public boolean isInverse() {
        // For example, with eFlags 0x100 the masked value is nonzero, so the result is true.
        return (this.eFlags & FeatureSegmentImpl.INVERSE_EFLAG) != 0;
    }

    @Override
    public void setInverse(boolean newInverse) {
        // The old value is captured before the bit changes, so the notification reports the real
        // transition.
        boolean oldInverse = (this.eFlags & FeatureSegmentImpl.INVERSE_EFLAG) != 0;
        if (newInverse) {
            this.eFlags |= FeatureSegmentImpl.INVERSE_EFLAG;
        } else {
            this.eFlags &= ~FeatureSegmentImpl.INVERSE_EFLAG;
        }
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, AuxiliaryPackage.FEATURE_SEGMENT_INVERSE_ID, oldInverse,
                    newInverse));
        }
    }

    @Override
    public FeaturePath getPath() {
        // A segment held by some other container feature, or by no container, has no path.
        if (eContainerFeatureID() != AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID) {
            return null;
        }
        return (FeaturePath) eInternalContainer();
    }

    public NotificationChain basicSetPath(FeaturePath newPath, NotificationChain msgs) {
        msgs = eBasicSetContainer((InternalEObject) newPath, AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID, msgs);
        return msgs;
    }

    @Override
    public void setPath(FeaturePath newPath) {
        // A real change happens when the target differs from the current container, or when the
        // container is reached through another feature. Otherwise the value is unchanged and only
        // a touch notification is sent.
        if (newPath != eInternalContainer() || (eContainerFeatureID() != AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID && newPath != null)) {
            // Rejects a move that would make this segment contain its own ancestor.
            if (EcoreUtil.isAncestor(this, newPath)) {
                throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
            }
            NotificationChain msgs = null;
            // Detaches from the old container first; eBasicRemoveFromContainerFeature has that
            // path remove this segment from its list.
            if (eInternalContainer() != null) {
                msgs = eBasicRemoveFromContainer(msgs);
            }
            if (newPath != null) {
                // Adds this segment to the new path's segment list without a callback. For
                // example, moving from path A to path B takes it out of A's list, appends it to
                // B's list, and then sets the container to B.
                msgs = ((InternalEObject) newPath).eInverseAdd(this, AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID, FeaturePath.class, msgs);
            }
            // The container pointer is set last, and all notifications gathered in msgs are
            // dispatched together.
            msgs = basicSetPath(newPath, msgs);
            if (msgs != null) {
                msgs.dispatch();
            }
        } else if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID, newPath, newPath));
        }
    }

    @Override
    public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID:
            // Runs when a path's segment list adds this segment. Any previous container is left
            // first, so the segment never sits in two lists.
            if (eInternalContainer() != null) {
                msgs = eBasicRemoveFromContainer(msgs);
            }
            return basicSetPath((FeaturePath) otherEnd, msgs);
        }
        return super.eInverseAdd(otherEnd, featureID, msgs);
    }

    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID:
            // Runs when the path's list removes this segment; only the container pointer is
            // cleared, since the list has already dropped the entry.
            return basicSetPath(null, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
        switch (eContainerFeatureID()) {
        case AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID:
            // Asks the containing path to take this segment out of its list, using the path's
            // segments feature ID.
            return eInternalContainer().eInverseRemove(this, AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID, FeaturePath.class, msgs);
        }
        return super.eBasicRemoveFromContainerFeature(msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_SEGMENT_FEATURE_ID:
            // The resolve argument chooses between getFeature, which resolves proxies, and
            // basicGetFeature, which does not.
            if (resolve) {
                return getFeature();
            }
            return basicGetFeature();
        case AuxiliaryPackage.FEATURE_SEGMENT_ECLASS_ID:
            if (resolve) {
                return getEClass();
            }
            return basicGetEClass();
        case AuxiliaryPackage.FEATURE_SEGMENT_INVERSE_ID:
            return isInverse();
        case AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID:
            return getPath();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_SEGMENT_FEATURE_ID:
            setFeature((EStructuralFeature) newValue);
            return;
        case AuxiliaryPackage.FEATURE_SEGMENT_ECLASS_ID:
            setEClass((EClass) newValue);
            return;
        case AuxiliaryPackage.FEATURE_SEGMENT_INVERSE_ID:
            // The value is unboxed from Boolean.
            setInverse((Boolean) newValue);
            return;
        case AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID:
            setPath((FeaturePath) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_SEGMENT_FEATURE_ID:
            setFeature((EStructuralFeature) null);
            return;
        case AuxiliaryPackage.FEATURE_SEGMENT_ECLASS_ID:
            setEClass((EClass) null);
            return;
        case AuxiliaryPackage.FEATURE_SEGMENT_INVERSE_ID:
            // Resets the inverse bit to its default, false.
            setInverse(INVERSE_EDEFAULT);
            return;
        case AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID:
            setPath((FeaturePath) null);
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_SEGMENT_FEATURE_ID:
            return this.feature != null;
        case AuxiliaryPackage.FEATURE_SEGMENT_ECLASS_ID:
            return this.eClass != null;
        case AuxiliaryPackage.FEATURE_SEGMENT_INVERSE_ID:
            // Reports set only when the stored bit differs from the default; with a default of
            // false, that means the flag is true.
            return ((this.eFlags & FeatureSegmentImpl.INVERSE_EFLAG) != 0) != INVERSE_EDEFAULT;
        case AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID:
            return getPath() != null;
        }
        return super.eIsSet(featureID);
    }

    @Override
    public String toString() {
        // A proxy prints only the base form, without the inverse flag.
        if (eIsProxy()) {
            return super.toString();
        }
        StringBuilder result = new StringBuilder(super.toString());
        result.append(" (inverse: ");
        result.append((this.eFlags & FeatureSegmentImpl.INVERSE_EFLAG) != 0);
        result.append(')');
        return result.toString();
    }

    protected CacheAdapter getCacheAdapter() {
        return CacheAdapter.getInstance();
    }
}
