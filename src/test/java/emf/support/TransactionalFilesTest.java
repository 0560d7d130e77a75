/*
 * Exercises a transaction coordinator that is attached as an adapter to a resource set. Saves and
 * deletes made through the set's URI converter with the shared options map are held back until
 * commit and undone by end. Each test writes two old files into a temporary folder and stages
 * changes to plain files, a nested folder and an entry of a zip archive. It then checks the folder
 * listing and file contents after commit, rollback or a failing backup. The options map carries
 * both the backup settings and the coordinator, so every save, delete and transaction call must
 * get that same map.
 */
package emf.support;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionalFilesTest {
	@TempDir
	Path dir;
	/**
	 * These fields are created fresh for each test instance, so the coordinator, the set and the
	 * options never carry state from one test into the next.
	 */
	ResourceSet rs = new ResourceSetImpl();
	URIConverter conv = rs.getURIConverter();
	TransactionCoordinatorAdapter tx = new TransactionCoordinatorAdapter();
	Map<Object, Object> o = new HashMap<>();

	@BeforeEach
	void setUp() throws IOException {
		// The "*" key maps every extension to the XMI factory, archive entries included.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		// Attaching the coordinator to the set routes this set's converter calls through the
		// transaction; a converter of a new set reaches the disk directly.
		rs.eAdapters().add(tx);
		Files.writeString(dir.resolve("a.xmi"), "old a");
		Files.writeString(dir.resolve("d.xmi"), "old d");
	}

	URI uri(String path) {
		return URI.createFileURI(dir.resolve(path).toString());
	}

	URI zip(String entry) {
		// Builds "archive:" plus the file URI of m.zip plus "!/" and the entry name, addressing an
		// entry inside the zip.
		return URI.createURI("archive:" + uri("m.zip") + "!/" + entry);
	}

	void save(URI u, String name) throws IOException {
		Resource r = rs.createResource(u);
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName(name);
		r.getContents().add(p);
		r.save(o);
		// Removing the resource after saving lets a later transaction create a new resource for
		// the same URI, instead of finding this one still in the set.
		rs.getResources().remove(r);
	}

	/** Content as on disk, read without the transaction */
	String read(URI u) throws IOException {
		return new String(ResourceCache.readBytes(new ResourceSetImpl(), u), UTF_8);
	}

	String read(String path) throws IOException {
		return Files.readString(dir.resolve(path));
	}

	/**
	 * Files.walk includes the folder itself, which relativizes to the empty string, so every
	 * listing starts with "".
	 */
	List<String> files() throws IOException {
		try (Stream<Path> s = Files.walk(dir)) {
			return s.map(p -> dir.relativize(p).toString()).sorted().collect(Collectors.toList());
		}
	}

	/**
	 * Stages a replacement, a new file in a new folder, a new archive entry and a delete in one
	 * transaction.
	 */
	void saveAll() throws IOException {
		tx.startTransaction(o);
		save(uri("a.xmi"), "A");
		save(uri("sub/b.xmi"), "B");
		save(zip("c.xmi"), "C");
		conv.delete(uri("d.xmi"), o);
		// nothing reaches the disk before commit, but the transaction sees its own changes
		assertEquals("old a", read("a.xmi"));
		assertFalse(Files.exists(dir.resolve("sub/b.xmi")));
		assertFalse(conv.exists(uri("d.xmi"), o));
		assertTrue(new String(conv.createInputStream(zip("c.xmi"), o).readAllBytes(), UTF_8).contains("\"C\""));
	}

	@Test
	void t1_saveSeveralResourcesAsOneTransaction() throws IOException {
		o.put(Transaction2.BACKUP_SUFFIX_KEY, ".bak");
		o.put(Transaction2.BACKUP_METHOD_KEY, Transaction2.MOVE_METHOD);
		// rollback: every file as it was before, new files and folders gone
		saveAll();
		// Ending without a commit rolls everything back and returns true because a transaction was
		// active; misuseIsRefused shows that it returns false otherwise.
		assertTrue(tx.endTransaction(o));
		assertEquals(List.of("", "a.xmi", "d.xmi"), files());
		assertEquals("old a", read("a.xmi"));
		assertEquals("old d", read("d.xmi"));

		saveAll();
		// The coordinator is found through the options map, so both lookups yield the same object.
		assertSame(CoordinatedTransaction.getCoordinator(o), TransactionCoordinator.getOrCreate(o));
		tx.commitTransaction(o);
		assertTrue(read("a.xmi").contains("\"A\""));
		assertTrue(read("sub/b.xmi").contains("\"B\""));
		assertTrue(read(zip("c.xmi")).contains("\"C\""));
		// With the move method and the ".bak" suffix, replaced and deleted files keep their old
		// content under the suffixed name; the new b.xmi gets no backup, as the listing shows.
		assertEquals("old a", read("a.xmi.bak"));
		assertEquals("old d", read("d.xmi.bak"));
		assertEquals(List.of("", "a.xmi", "a.xmi.bak", "d.xmi.bak", "m.zip", "sub", "sub/b.xmi"), files());
	}

	@Test
	void laterFileFailingRollsBackEarlierNewAndChangedFiles() throws IOException {
		// The backup fails only for z.xmi, which is staged last, so the commit fails after the
		// earlier files have been reached; the checks expect all of them restored, the new folder
		// and the archive included.
		o.put(Transaction2.BACKUP_POLICY_KEY, new FileBackupStrategy() {
			@Override
			public Path createBackup(Path source, Map<?, ?> options) throws IOException {
				if (source.endsWith("z.xmi"))
					throw new IOException("disk full");
				return super.createBackup(source, options);
			}
		});
		tx.startTransaction(o);
		save(uri("a.xmi"), "A");
		save(uri("new/x/n.xmi"), "N");
		save(zip("c.xmi"), "C");
		conv.delete(uri("d.xmi"), o);
		save(uri("z.xmi"), "Z");
		assertThrows(IOException.class, () -> tx.commitTransaction(o));
		assertEquals(List.of("", "a.xmi", "d.xmi"), files());
		assertEquals("old a", read("a.xmi"));
		assertEquals("old d", read("d.xmi"));
	}

	@Test
	void numberedBackupGoesAtCommitAndArchiveRewriteKeepsOtherEntries() throws IOException {
		tx.startTransaction(o);
		save(uri("a.xmi"), "A");
		save(zip("c1.xmi"), "C1");
		save(zip("c2.xmi"), "C2");
		tx.commitTransaction(o);
		// Without backup options no backup file is left after the commit, and m.zip now exists.
		assertEquals(List.of("", "a.xmi", "d.xmi", "m.zip"), files());
		assertTrue(read(zip("c1.xmi")).contains("\"C1\""));
		tx.startTransaction(o);
		// Deleting one entry rewrites the archive, and c2.xmi must survive that rewrite.
		conv.delete(zip("c1.xmi"), o);
		tx.commitTransaction(o);
		// A new converter with null options reads the disk outside any transaction.
		assertFalse(new ResourceSetImpl().getURIConverter().exists(zip("c1.xmi"), null));
		assertTrue(read(zip("c2.xmi")).contains("\"C2\""));
	}

	@Test
	void misuseIsRefused() throws IOException {
		// Committing without a start throws, while ending with nothing active only reports false.
		assertThrows(IllegalStateException.class, () -> tx.commitTransaction(o));
		assertFalse(tx.endTransaction(o));
		tx.startTransaction(o);
		assertThrows(IllegalStateException.class, () -> tx.startTransaction(o));
		conv.delete(uri("d.xmi"), o);
		// Setting attributes on a file that the transaction has deleted fails.
		assertThrows(IOException.class, () -> conv.setAttributes(uri("d.xmi"), Map.of(), o));
		// Ending rolls the delete back, so d.xmi is still on disk.
		tx.endTransaction(o);
		assertEquals("old d", read("d.xmi"));
	}
}
