/*
 * Describes the auxiliary metamodel: its namespace name, URI and prefix, the package singleton,
 * and integer IDs for classes, features and operations. The impl switch statements route
 * reflective calls by these IDs, so each ID must match the order in which AuxiliaryPackageImpl
 * creates the elements. Per class, feature and operation IDs count the inherited EModelElement
 * members first: ID 0 is the inherited eAnnotations feature or getEAnnotation operation, and the
 * class's own members follow. MetaObjects caches the metaobjects for use by eStaticClass.
 */
package net.dalvavo.emf.common.auxiliary;

import net.dalvavo.emf.common.auxiliary.impl.AuxiliaryPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface AuxiliaryPackage extends EPackage {

	String NAME = "auxiliary";
	String NS_URI = "http://dalvavo.net/model/1.0.0/Auxiliary";
	String NS_PREFIX = "aux";

	/**
	 * Reading this field runs the full package initialization and registry update.
	 */
	AuxiliaryPackage eINSTANCE = AuxiliaryPackageImpl.init();

	int FEATURE_PATH_CLASS_ID = 0;
	int FEATURE_PATH_EANNOTATIONS_ID = 0;
	int FEATURE_PATH_SEGMENTS_ID = 1;
	/**
	 * Includes the inherited eAnnotations feature, so it equals the own segment feature plus one.
	 */
	int FEATURE_PATH_FEATURE_COUNT = 2;

	EClass getFeaturePathClass();

	EReference getFeaturePathSegment();

	EOperation getFeaturePathValidateValidPath();

	int FEATURE_PATH_GET_EANNOTATION_ID = 0;
	int FEATURE_PATH_VALIDATE_ID = 1;
	int FEATURE_PATH_OPERATION_COUNT = 2;
	int FEATURE_SEGMENT_CLASS_ID = 1;
	int FEATURE_SEGMENT_EANNOTATIONS_ID = 0;
	int FEATURE_SEGMENT_FEATURE_ID = 1;
	int FEATURE_SEGMENT_ECLASS_ID = 2;
	int FEATURE_SEGMENT_INVERSE_ID = 3;
	int FEATURE_SEGMENT_PATH_ID = 4;
	/**
	 * Four own features plus the inherited eAnnotations feature.
	 */
	int FEATURE_SEGMENT_FEATURE_COUNT = 5;

	EClass getFeatureSegmentClass();

	EReference getFeatureSegmentFeature();

	EReference getFeatureSegmentEClass();

	EAttribute getFeatureSegmentInverse();

	EReference getFeatureSegmentPath();

	AuxiliaryFactory getAuxiliaryFactory();

	/**
	 * Each constant here forces eINSTANCE, and so package initialization, the first time the
	 * interface is loaded.
	 */
	public interface MetaObjects {

		EClass featurePathClass = AuxiliaryPackage.eINSTANCE.getFeaturePathClass();

		EReference featurePathSegment = AuxiliaryPackage.eINSTANCE.getFeaturePathSegment();

		EOperation featurePathValidateValidPath = AuxiliaryPackage.eINSTANCE.getFeaturePathValidateValidPath();

		EClass featureSegmentClass = AuxiliaryPackage.eINSTANCE.getFeatureSegmentClass();

		EReference featureSegmentFeature = AuxiliaryPackage.eINSTANCE.getFeatureSegmentFeature();

		EReference featureSegmentEClass = AuxiliaryPackage.eINSTANCE.getFeatureSegmentEClass();

		EAttribute featureSegmentInverse = AuxiliaryPackage.eINSTANCE.getFeatureSegmentInverse();

		EReference featureSegmentPath = AuxiliaryPackage.eINSTANCE.getFeatureSegmentPath();
	}

	int FEATURE_SEGMENT_GET_EANNOTATION_ID = 0;
	int FEATURE_SEGMENT_OPERATION_COUNT = 1;
}
