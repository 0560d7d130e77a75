/*
 * Factory contract for creating FeaturePath and FeatureSegment model objects and reaching their
 * package.
 */
package net.dalvavo.emf.common.auxiliary;

import net.dalvavo.emf.common.auxiliary.impl.AuxiliaryFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface AuxiliaryFactory extends EFactory {

	/**
	 * Bound through AuxiliaryFactoryImpl.init, which prefers a factory already registered for the
	 * package namespace.
	 */
	AuxiliaryFactory INSTANCE = AuxiliaryFactoryImpl.init();

	FeaturePath createFeaturePath();

	FeatureSegment createFeatureSegment();

	AuxiliaryPackage getAuxiliaryPackage();
}
