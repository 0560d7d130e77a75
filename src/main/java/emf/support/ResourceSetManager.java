/*
 * Holds a ResourceSet, a Copier, a Diagnostic and a save-option map, each filled lazily by its
 * getter through an overridable create method unless a setter supplied it. Resources are looked up
 * or created in the set and copied with their XML and XMI settings and object IDs.
 * saveAllWithMonitor writes those marked modified, a flag that copyResource and createResource set
 * on what they produce. dispose unloads and drops the set, so a later getResourceSet builds a new
 * one.
 */
package emf.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalvavo.emf.common.ecore.ReferenceCopier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil.Copier;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Utility for managing an EMF {@link ResourceSet}.
 *
 */
public abstract class ResourceSetManager
{
    //
    // Fields
    //

    protected Diagnostic diagnostic;

    protected Copier copier;

    protected ResourceSet resourceSet;

    protected Map<Object, Object> options;

    //
    // Methods
    //

    /**
     * Calls {@link #saveAllWithMonitor(Map, IProgressMonitor)} with the given {@code options}
     * and no {@link IProgressMonitor}.
     *
     * @param options - the save options (see {@link XMIResource})
     * @throws IOException if an error occurs saving the resources
     */
    public void save(Map<Object, Object> options) throws IOException
    {
        this.saveAllWithMonitor(options, null);
    }

    /**
     *
     * Saves all modified {@link Resource}s in the {@link #resourceSet}, reporting progress to an optional
     * {@link IProgressMonitor}.
     *
     * @param options - the save options (see {@link XMIResource}); {@link #getOptions()} is used if {@code null}
     * @param monitor - the progress monitor, if any
     * @throws IOException if an error occurs saving the resources
     */
    public void saveAllWithMonitor(Map<Object, Object> options, IProgressMonitor monitor) throws IOException
    {
        EList<Resource> resources = this.getResourceSet().getResources();
        // The total is one unit per resource, and each resource ticks once whether saved or not:
        // three resources with one modified still report three units. SubMonitor.convert accepts a
        // null monitor.
        SubMonitor progress = SubMonitor.convert(monitor, "Saving XMI Files", resources.size());

        // A null map falls back to the lazily created option map, which starts empty.
        if (options == null) {
            options = this.getOptions();
        }

        // Iterate over a snapshot of the resources.
        List<Resource> copy = new ArrayList<>(resources);
        for (Resource resource : copy) {
            // An IOException from one save propagates and ends the loop, leaving later resources
            // unsaved.
            if (resource.isModified()) resource.save(options);

            progress.worked(1);
        }

        progress.done();
    }

    /**
     * Unloads the {@link #resourceSet}, if any, and sets it to {@code null}.
     */
    public void dispose()
    {
        // Clearing the field makes the next getResourceSet build a fresh set through
        // createResourceSet; with no set yet, nothing happens.
        if (this.resourceSet != null) {
        	ResourceSets.unloadAll(this.resourceSet);

            this.resourceSet = null;
        }
    }

    public Diagnostic getDiagnostic()
    {
        // The lazy getters share one pattern: a null field is filled from its create method on the
        // first call, so setting null makes the next get create a new one.
        if (this.diagnostic == null) this.diagnostic = this.createDiagnostic();

        return this.diagnostic;
    }

    public void setDiagnostic(Diagnostic diagnostic)
    {
        this.diagnostic = diagnostic;
    }

    public Copier getCopier()
    {
        if (this.copier == null) this.copier = this.createCopier();

        return this.copier;
    }

    public void setCopier(Copier copier)
    {
        this.copier = copier;
    }

    public ResourceSet getResourceSet()
    {
        if (this.resourceSet == null) this.resourceSet = this.createResourceSet();

        return this.resourceSet;
    }

    public void setResourceSet(ResourceSet resourceSet)
    {
        this.resourceSet = resourceSet;
    }

    public Map<Object, Object> getOptions()
    {
        if (this.options == null) this.options = new HashMap<>();

        return this.options;
    }

    public void setOptions(Map<Object, Object> options)
    {
        this.options = options;
    }

    //
    // Protected Methods
    //

    protected String contentTypeFor(URI uri)
    {
        // Subclasses override this to choose the content type that createResource hands to
        // ResourceSet.createResource.
        return "";
    }

    protected Resource getOrCreateResource(URI uri)
    {
        // Passing false means an existing resource is returned without being loaded.
        Resource result = this.getResourceSet().getResource(uri, false);

        // An already registered resource wins; only when getResource returns null is a new one
        // created through createResource.
        return (result != null) ? result : this.createResource(uri);
    }

    protected Resource copyResource(Resource resource)
    {
        URI uri = resource.getURI();
        // The copy reuses the source URI, so a resource without one cannot be copied.
        if (uri == null) throw new IllegalArgumentException("sourceResource has no URI: " + resource);

        // A reflectively built instance of the source's class must be added to the set by hand.
        // The createResource fallback uses ResourceSet.createResource, which registers the
        // resource itself.
        Resource result = this.createSameType(resource, uri);
        if (result != null) {
            this.getResourceSet().getResources().add(result);
        } else {
            result = this.createResource(uri);
        }

        // XML settings are copied only when both sides are XMLResources. Default load and save
        // options are merged in, so keys the copy already has are overwritten and the rest are
        // kept.
        if ((resource instanceof XMLResource) && (result instanceof XMLResource)) {
            XMLResource sourceXMLResource = (XMLResource) resource;
            XMLResource resultXMLResource = (XMLResource) result;

            resultXMLResource.setUseZip(sourceXMLResource.useZip());
            resultXMLResource.setEncoding(sourceXMLResource.getEncoding());
            resultXMLResource.setXMLVersion(sourceXMLResource.getXMLVersion());
            resultXMLResource.setDoctypeInfo(sourceXMLResource.getPublicId(), sourceXMLResource.getSystemId());

            resultXMLResource.getDefaultLoadOptions().putAll(sourceXMLResource.getDefaultLoadOptions());
            resultXMLResource.getDefaultSaveOptions().putAll(sourceXMLResource.getDefaultSaveOptions());

            if ((resource instanceof XMIResource) && (result instanceof XMIResource)) {
                XMIResource sourceXMIResource = (XMIResource) resource;
                XMIResource resultXMIResource = (XMIResource) result;

                resultXMIResource.setXMIVersion(sourceXMIResource.getXMIVersion());
                resultXMIResource.setXMINamespace(sourceXMIResource.getXMINamespace());
            }
        }

        // Marking the copy modified makes saveAllWithMonitor write it even if nothing else
        // changes.
        result.setModified(true);

        return result;
    }

    protected Resource createSameType(Resource resource, URI uri)
    {
        // The URI constructor is tried first. On NoSuchMethodException or IllegalAccessException,
        // the no-argument constructor plus setURI is tried. Any other failure, including an
        // exception inside a constructor or a missing no-argument constructor, is swallowed and
        // yields null, and copyResource then uses createResource.
        try {
            Class<? extends Resource> sourceType = resource.getClass();

            try {
                return sourceType.getConstructor(URI.class).newInstance(uri);
            } catch (NoSuchMethodException | IllegalAccessException xx) {
                Resource result = sourceType.getConstructor().newInstance();
                result.setURI(uri);

                return result;
            }
        } catch (Exception xx) {
        }

        return null;
    }

    protected Resource createResource(URI uri)
    {
        String contentType = this.contentTypeFor(uri);
        Resource result = this.getResourceSet().createResource(uri, contentType);

        // A null result means the set could not make a resource for this URI and content type.
        if (result == null) {
            throw new IllegalArgumentException("Couldn't create resource for " + uri);
        }

        result.setModified(true);

        return result;
    }

    protected void copyId(EObject source, EObject target)
    {
        // The ID is copied only when both objects sit in XMLResources and the source has one. An
        // object outside any resource has a null eResource and is skipped.
        Resource sourceResource = source.eResource();

        if (sourceResource instanceof XMLResource) {
            Resource targetResource = target.eResource();

            if (targetResource instanceof XMLResource) {
                String id = ((XMLResource) sourceResource).getID(source);
                if (id != null) ((XMLResource) targetResource).setID(target, id);
            }
        }
    }

    protected void copyIds(Copier copier, Resource source, Resource target)
    {
        if ((source instanceof XMLResource) && (target instanceof XMLResource)) {
            XMLResource xmlSource = (XMLResource) source;
            XMLResource xmlTarget = (XMLResource) target;

            // Walks every object under source and gives its copy the same ID in target. Objects
            // without an ID or without a copy are skipped.
            TreeIterator<EObject> contents = source.getAllContents();
            while (contents.hasNext()) {
                EObject eObject = contents.next();
                String id = xmlSource.getID(eObject);

                // From here on, eObject names the copy, or is null if the copier holds none for
                // this original.
                eObject = copier.get(eObject);
                if ((id != null) && (eObject != null)) {
                    xmlTarget.setID(eObject, id);
                }
            }
        }
    }

    /**
     * This and the two methods below are the create hooks behind getDiagnostic, getCopier and
     * getResourceSet.
     */
    protected BasicDiagnostic createDiagnostic()
    {
        return new BasicDiagnostic();
    }

    protected Copier createCopier()
    {
        return new ReferenceCopier();
    }

    protected ResourceSet createResourceSet()
    {
        return new ResourceSetImpl();
    }
}
