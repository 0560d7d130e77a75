/*
 * Implements a path as a containment list of segments with a two-way link. Adding a segment to
 * getSegments sets that segment's container to this path, and setting a segment's path adds it
 * here. The reflective eGet, eSet, eUnset, eIsSet and eInvoke methods route the segments feature
 * ID and the validate operation ID to the typed methods. Validation is delegated to
 * FeaturePathValidator.
 */
package net.dalvavo.emf.common.auxiliary.impl;

import emf.support.FeaturePathValidator;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;

import net.dalvavo.emf.common.auxiliary.AuxiliaryPackage;
import net.dalvavo.emf.common.auxiliary.FeaturePath;
import net.dalvavo.emf.common.auxiliary.FeatureSegment;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EModelElementImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.uml2.common.util.CacheAdapter;

public class FeaturePathImpl extends EModelElementImpl implements FeaturePath {

    /**
     * Null until first read; eIsSet relies on that to report an untouched path as unset.
     */
    protected EList<FeatureSegment> segments;

    protected FeaturePathImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        // Reads the cached metaobject, which forces package initialization on first use.
        return AuxiliaryPackage.MetaObjects.featurePathClass;
    }

    @Override
    public EList<FeatureSegment> getSegments() {
        if (this.segments == null) {
            // Builds the list lazily. Its two IDs tie this list's feature to the segment's path
            // feature, so the list keeps each segment's container in step with membership.
            this.segments = new EObjectContainmentWithInverseEList<FeatureSegment>(FeatureSegment.class,
                    this, AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID, AuxiliaryPackage.FEATURE_SEGMENT_PATH_ID);
        }
        return this.segments;
    }

    @Override
    @SuppressWarnings("boxing")
    public boolean validateValidPath(DiagnosticChain diagnostics, Map<Object, Object> context) {
        // Passes this path and both arguments to FeaturePathValidator unchanged and returns its
        // result.
        return FeaturePathValidator.validate(this, diagnostics, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        // Runs when a segment's setPath or eInverseAdd attaches it to this path. basicAdd inserts
        // it without calling back into the segment, which avoids endless recursion.
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID:
            return ((InternalEList<InternalEObject>) (InternalEList<?>) getSegments()).basicAdd(otherEnd, msgs);
        }
        return super.eInverseAdd(otherEnd, featureID, msgs);
    }

    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID:
            // Mirror of eInverseAdd: runs when a segment leaves this path, and removes it without
            // notifying the segment again.
            return ((InternalEList<?>) getSegments()).basicRemove(otherEnd, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID:
            return getSegments();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID:
            // Replacement clears first, so every old segment is detached from this path before the
            // new ones are added and take this path as their container.
            getSegments().clear();
            getSegments().addAll((Collection<? extends FeatureSegment>) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID:
            // Unsetting empties the list but leaves it allocated, and an empty list counts as
            // unset in eIsSet.
            getSegments().clear();
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case AuxiliaryPackage.FEATURE_PATH_SEGMENTS_ID:
            // A list that was never created and an empty list both count as not set.
            return this.segments != null && !this.segments.isEmpty();
        }
        return super.eIsSet(featureID);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object eInvoke(int operationID, EList<?> arguments) throws InvocationTargetException {
        switch (operationID) {
        case AuxiliaryPackage.FEATURE_PATH_VALIDATE_ID:
            // Arguments are read by position, matching the parameter order declared in
            // initializePackageContents: diagnostics first, then context.
            return validateValidPath((DiagnosticChain) arguments.get(0),
                    (Map<Object, Object>) arguments.get(1));
        }
        return super.eInvoke(operationID, arguments);
    }

    protected CacheAdapter getCacheAdapter() {
        // Returns the shared CacheAdapter singleton.
        return CacheAdapter.getInstance();
    }

}
