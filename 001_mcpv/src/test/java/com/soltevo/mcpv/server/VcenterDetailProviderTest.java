/*
 * Drives VcenterDetailProvider against a temp install.dir. Saving the same vCenter twice keeps one
 * entry. Removing one vCenter leaves the other with its user and password intact. A save into a
 * folder that does not exist must throw IOException.
 */
package com.soltevo.mcpv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class VcenterDetailProviderTest {

	@Test
	public void remembersEachVcenterOnceAndForgetsTheRemovedOne() throws Exception {
		File installDir = Files.createTempDirectory("mcpv-vc").toFile();
		System.setProperty("install.dir", installDir.getAbsolutePath());
		VcenterDetailProvider provider = VcenterDetailProvider.getProvider();

		provider.updatevCenter(new VcenterDetail("vc1:443", "root", "pw1"), true);
		// VcenterDetail equality is by name, ignoring case, so this repeat leaves one vc1 entry
		// and the count after vc2 is 2.
		provider.updatevCenter(new VcenterDetail("vc1:443", "root", "pw1"), true);
		provider.updatevCenter(new VcenterDetail("vc2:443", "admin", "pw2"), true);
		assertEquals(2, provider.loadvCenters().size());

		// With false the matching vCenter is removed rather than added, and the list is written
		// back to vCenter.ser.
		provider.updatevCenter(new VcenterDetail("vc1:443", "root", "pw1"), false);
		assertTrue(new File(installDir, "vCenter.ser").isFile());
		List<VcenterDetail> left = provider.loadvCenters();
		assertEquals(1, left.size());
		assertEquals("vc2:443", left.get(0).getvCenterName());
		assertEquals("admin", left.get(0).getUserName());
		assertEquals("pw2", left.get(0).getPassword());

		// a change that can't be saved is not reported as done
		System.setProperty("install.dir", new File(installDir, "missing").getAbsolutePath());
		try {
			// install.dir now names a folder that was never created, so writing vCenter.ser must
			// fail and the call must throw instead of returning.
			provider.updatevCenter(new VcenterDetail("vc3:443", "root", "pw3"), true);
			fail("saved into a missing folder");
		} catch (IOException e) {
			// expected
		}
	}
}
