/*
 * Builds a small Ecore metamodel in code: Item has a string name, and Cart has a many-valued
 * containment of items. It creates one cart holding one item in an XMI resource at a memory: URI,
 * then watches the chain items→name through a PathObserverAdapter placed on the resource set.
 * Setting the item's name makes the observer print the path and the old and new values. The
 * resource is then saved, its byte count printed, unloaded, and loaded again so the name can be
 * read back from the saved bytes.
 */
package emf.support.example;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

import emf.support.FeatureChain;
import emf.support.MemoryUriHandler;
import emf.support.PathObserverAdapter;

/**
 * Builds a small model in code, observes the path {@code items.name} with a PathObserverAdapter,
 * changes the model, then saves it to a memory: URI and loads it back.
 * Run it with {@code mvn -B -q test-compile exec:java}.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		EcoreFactory ecore = EcoreFactory.eINSTANCE;
		EPackage pkg = ecore.createEPackage();
		pkg.setName("shop");
		pkg.setNsURI("http://example/shop");
		pkg.setNsPrefix("shop");
		EClass item = ecore.createEClass();
		item.setName("Item");
		EAttribute name = ecore.createEAttribute();
		name.setName("name");
		name.setEType(EcorePackage.Literals.ESTRING);
		item.getEStructuralFeatures().add(name);
		EClass cart = ecore.createEClass();
		cart.setName("Cart");
		EReference items = ecore.createEReference();
		items.setName("items");
		items.setEType(item);
		items.setContainment(true);
		// -1 is Ecore's unbounded upper bound, which makes items a list, so eGet returns a List
		// further down.
		items.setUpperBound(-1);
		cart.getEStructuralFeatures().add(items);
		pkg.getEClassifiers().add(item);
		pkg.getEClassifiers().add(cart);

		ResourceSet resourceSet = new ResourceSetImpl();
		// Registering the package under its nsURI lets the XMI loader find Item and Cart when the
		// saved file is read back.
		resourceSet.getPackageRegistry().put(pkg.getNsURI(), pkg);
		// The "*" key maps every extension, .xmi included, to the XMI resource factory.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		// Registered on this resource set before the save; getContents later reads the saved bytes
		// through the same set and URI.
		MemoryUriHandler.register(resourceSet);
		URI uri = URI.createURI("memory:/cart.xmi");
		Resource resource = resourceSet.createResource(uri);
		EObject aCart = EcoreUtil.create(cart);
		EObject anItem = EcoreUtil.create(item);
		@SuppressWarnings("unchecked")
		List<EObject> cartItems = (List<EObject>) aCart.eGet(items);
		cartItems.add(anItem);
		resource.getContents().add(aCart);

		FeatureChain path = FeatureChain.ofFeatures(items, name);
		PathObserverAdapter adapter = new PathObserverAdapter();
		// The adapter sits on the resource set and observe runs before the eSet, so the name
		// change below is reported; the earlier additions happen before it is attached.
		resourceSet.eAdapters().add(adapter);
		adapter.observe(path, event -> System.out.println("changed " + event.getPath() + ": "
				+ event.getNotification().getOldValue() + " -> " + event.getNotification().getNewValue()));
		// name changes from null, the default of an unset EString, to "apple", so the observer
		// prints null -> apple.
		anItem.eSet(name, "apple");

		resource.save(Collections.emptyMap());
		System.out.println("saved " + MemoryUriHandler.getContents(resourceSet, uri).length + " bytes to " + uri);
		// unload empties the contents, so the get(0) after load reads a freshly loaded cart rather
		// than aCart.
		resource.unload();
		resource.load(Collections.emptyMap());
		EObject loaded = resource.getContents().get(0);
		// eGet returns Object, so the value is cast to a List; its element 0 is the one item that
		// was saved.
		System.out.println("loaded item name: " + ((EObject) ((List<?>) loaded.eGet(items)).get(0)).eGet(name));
	}

}
