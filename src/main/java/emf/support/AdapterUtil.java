package emf.support;

import java.util.function.Predicate;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;

/**
 * Misc utils for use with EMF adapters.
 *
 */
public class AdapterUtil
{
	//
	// Static entry points
	//

	/**
	 * Bulk removes {@link Adapter}s from a {@link Notifier} matching a specified {@link Predicate}.
	 * 
	 * @param notifier - the notifier whose adapters are checked
	 * @param predicate - selects the adapters to remove
	 * @return the number of adapters removed
	 */
	public static int removeAdapters(Notifier notifier, Predicate<Adapter> predicate)
    {
	    int count = 0;
	    EList<Adapter> adapters = notifier.eAdapters();
	    
	    // Walks backwards so that removing an element never shifts one not yet visited. With three
	    // adapters, removing index 2 leaves indices 0 and 1 in place.
	    for (int i = adapters.size(); i-- > 0;) {
	    	if (predicate.test(adapters.get(i))) {
	    		adapters.remove(i);
	    		count++;
	    	}
	    }
	    
	    return count;
    }
}
