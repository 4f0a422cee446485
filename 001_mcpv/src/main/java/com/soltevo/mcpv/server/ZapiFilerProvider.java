/*
 * Keeps the storage controllers ("filers") known for each cluster and runs failover commands on
 * them. The list of saved credentials is read from an AES-encrypted file of serialized objects.
 * Each matching entry is connected and cached per cluster moref in clusterFilerMap. filersMap
 * holds the flat set, and the whole set is written back after each add, edit or removal. Giveback
 * and takeover send the command, then poll the controller's status on a worker thread until it
 * settles or times out, and then look up its partner in the same cluster cache. Changes to both
 * maps and to the file happen while holding the clusterFilerMap lock.
 */
package com.soltevo.mcpv.server;

import com.soltevo.mcpv.data.CfStatus;
import com.soltevo.mcpv.data.CfStatus.CfState;
import com.soltevo.mcpv.data.Filer;
import com.soltevo.mcpv.data.FilerCred;
import com.soltevo.mcpv.data.InventoryItem;
import com.soltevo.mcpv.exception.ZapiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class ZapiFilerProvider implements FilerProvider {
	private final Logger logger = Logger.getLogger(ZapiFilerProvider.class);
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_ALGORITHM = "AES";
	private static final int KEY_BYTES = 16;
	private static final int IV_BYTES = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Status seen while a takeover is still running; monitorStatus keeps polling through it.
	 */
	private static final EnumSet<CfState> takeoverStates = EnumSet.of(CfState.TAKEOVER_STARTED);
	/**
	 * Status seen while a giveback is still running; monitorStatus keeps polling through it until
	 * the controller reaches CONNECTED or some other settled state.
	 */
	private static final EnumSet<CfState> givebackStates = EnumSet.of(CfState.GIVEBACK_STARTED, CfState.WAITING); 
	/**
	 * Used for the partner after a giveback: WAITING counts as not yet settled, so polling goes on
	 * until it leaves that state.
	 */
	private static final EnumSet<CfState> connectedStates = EnumSet.of(CfState.WAITING); 
	/**
	 * Outer key is the cluster moref and inner key is the filer id. Inner maps are plain HashMaps,
	 * so they are only changed while holding this map's lock.
	 */
	protected final Map<String, HashMap<String, ConnectedFiler>> clusterFilerMap = new ConcurrentHashMap<String, HashMap<String, ConnectedFiler>>();
	/**
	 * Flat map of every saved filer across clusters. It is read lazily, once, by loadFilers;
	 * editFiler and removeFiler expect it to be filled already.
	 */
	protected Map<String, Filer> filersMap = null;
	protected final FilerConnectionProvider filerConnectionProvider;
	private final SiteProvider siteProvider;
	/**
	 * Seconds: monitorStatus passes it to task.get with TimeUnit.SECONDS.
	 */
	private final long monitorTimeout; 
	/**
	 * Milliseconds: passed directly to Thread.sleep between status polls.
	 */
	private final long monitorPollInterval;
	/**
	 * File name resolved against the install.dir system property by getFilerFile.
	 */
	private final String filersFile;

	public ZapiFilerProvider(FilerConnectionProvider filerConnectionProvider,
			SiteProvider siteProvider, MCPVProperties properties) {
		this.filerConnectionProvider = filerConnectionProvider;
		this.siteProvider = siteProvider;
		this.monitorTimeout = properties.getLongProperty(MCPVProperties.PropName.MONITOR_DEFAULT_TIMEOUT);
		this.monitorPollInterval = properties.getLongProperty(MCPVProperties.PropName.MONITOR_DEFAULT_POLL_INTERVAL);
		this.filersFile = properties.getProperty(MCPVProperties.PropName.FILERS_FILE);
	}

	@Override
	public Map<String, ConnectedFiler> loadFilers(String clusterMoref) throws Exception {
		logger.info("Executing getFilers");

		// Fast path without the lock. Once a cluster has been loaded, later calls return the same
		// cached inner map.
		HashMap<String, ConnectedFiler> clusterFilers = clusterFilerMap.get(clusterMoref);
		if(clusterFilers != null) {
			return clusterFilers;
		} else {
			// Checked again under the lock so that two threads loading the same cluster do not
			// both connect every filer.
			synchronized(clusterFilerMap) {
				clusterFilers = clusterFilerMap.get(clusterMoref);
				if (clusterFilers != null) {
					return clusterFilers;
				}
				// The file is decrypted only on the first cluster load. Later clusters reuse the
				// same filersMap.
				if (filersMap == null) {
					filersMap = readFilers();
				}
				clusterFilers = new HashMap<String, ConnectedFiler>();
				for(Filer filer:filersMap.values()) {
					// filersMap holds filers of all clusters, so those of other clusters are
					// skipped here.
					if(!clusterMoref.equals(filer.getClusterMor())) {
						logger.info("filer cluster not matched");
						continue;
					}
					ConnectedFiler connFiler = filerConnectionProvider.getConnectedFiler(filer);
					// A failure to read system info is only logged. The filer is still cached, so
					// one unreachable controller does not stop the cluster from loading.
					try {
						connFiler.loadSystemInfo();
					} catch (ZapiException ze) {
						logger.warn("Exception loading " + connFiler.getFiler().getHostname()+": "+ze.getMessage());
					}
					clusterFilers.put(filer.getFilerId(), connFiler);
				}
				// Published only after every filer is connected, so the lock-free get never sees a
				// half-built map.
				clusterFilerMap.put(clusterMoref, clusterFilers);
			}
		}
		logger.info("getFilers completed");
		return clusterFilers;
	}

	/**
	 * Refreshes every piece of controller state in a fixed order. The first ZapiException stops
	 * the sequence and propagates, leaving any later parts unloaded.
	 */
	@Override
	public void loadFiler(ConnectedFiler connFiler) throws ZapiException {
		logger.info("Executing buildFiler: " + connFiler.getTargetName());

		connFiler.loadSystemInfo();
		connFiler.loadCfStatus();
		connFiler.loadIpAddrs();
		connFiler.loadExports();
		connFiler.loadVFilers();
		connFiler.loadLunSerialNumbers();
		
		logger.info("BuildFiler value: " + connFiler);
	}

	/**
	 * Connects and fully loads the controller before taking the lock, so slow network calls do not
	 * block other callers. The filer id used for the cache and the file is the one the Filer holds
	 * after loading.
	 */
	@Override
	public Filer editFiler(FilerCred filerCred,boolean update) throws ZapiException {
		String oldFilerId = filerCred.getId();
		Filer filer = new Filer(filerCred);
		logger.info("Attempting to add filer:"+filerCred);
		ConnectedFiler connFiler = filerConnectionProvider.getConnectedFiler(filer);
		filer.setSite(siteProvider.getSites(filerCred.getClusterMor()).get(filerCred.getSiteId()));
		filer.setClusterMor(filerCred.getClusterMor());
		loadFiler(connFiler);
		// The cluster map is the one created by loadFilers for this moref.
		HashMap<String, ConnectedFiler> clusterFiler = clusterFilerMap.get(filer.getClusterMor());
		synchronized(clusterFilerMap) {
			if(update){
				// On update the id after loading must still match the id being edited, ignoring
				// case; otherwise the edit is rejected before anything is changed.
				if(!filer.getId().equalsIgnoreCase(oldFilerId)){
					throw new ZapiException("Controller does not have entered IPAddress. ", ZapiException.Type.HAS_NO_MANAGEMENT_IP);
				}
				clusterFiler.remove(filer.getFilerId());
			} else if (clusterFiler.containsKey(filer.getFilerId())) {
				ConnectedFiler cFiler = clusterFiler.get(filer.getFilerId());
				if(cFiler.getFiler().getClusterMor().equals(filer.getClusterMor())) {
					throw new ZapiException("Controller already added.", ZapiException.Type.DUPLICATE_CONTROLLER);
				}
			}
			// Both the cache and filersMap are updated, then the whole filersMap is rewritten to
			// the file, so a save failure leaves memory already changed.
			clusterFiler.put(filer.getFilerId(), connFiler);
			filersMap.put(filer.getFilerId(),connFiler.getFiler());
			saveFilerMap(filersMap);
		}
		logger.debug("Finished building filer: " + filer);

		return filer;
	}
	
	/**
	 * Drops the filer from its cluster cache, if that cluster was loaded, and from filersMap, then
	 * rewrites the file. The returned list holds just the removed filer.
	 */
	@Override
	public ArrayList<InventoryItem> removeFiler(Filer filer) throws ZapiException {
		logger.info("Executing removeFiler: " + filer.getName()+"removeFiler filerId " +filer.getFilerId());
		synchronized(clusterFilerMap) {
			HashMap<String, ConnectedFiler> clusterFiler = clusterFilerMap.get(filer.getClusterMor());
			if(clusterFiler != null) clusterFiler.remove(filer.getFilerId());
			filersMap.remove(filer.getFilerId());
			saveFilerMap(filersMap);
		}
		logger.info("removeFiler completed");
		return new ArrayList<>(Arrays.asList(filer));
	}

	@Override
	public ArrayList<InventoryItem> giveback(ConnectedFiler connFiler, boolean force) throws ZapiException{
		logger.info("Executing Giveback : " + connFiler.getFiler().getName()+"& force giveback is: "+force);
		// The state before the command is kept so that monitorStatus can ignore polls that still
		// show it.
		CfStatus initialStatus = connFiler.loadCfStatus();
		connFiler.giveback(force);
		try {
			CfStatus finalStatus = monitorStatus(connFiler, initialStatus.getState(), givebackStates);
			// Any settled state other than CONNECTED counts as failure. A timeout surfaces as
			// TimeoutException and becomes the message in the catch below.
			if(finalStatus.getState() != CfState.CONNECTED){
				throw new ZapiException("Giveback failed: "+finalStatus);
			}
			connFiler.getFiler().setCfState(finalStatus.getState());
			logger.info("Filer state: " + connFiler.getFiler().getCfState());
			
			HashMap<String, ConnectedFiler> clusterFiler = clusterFilerMap.get(connFiler.getFiler().getClusterMor());
			// The partner is looked up under its partner id joined with the cluster moref. If it
			// is not cached, only this controller is returned.
			ConnectedFiler connPartner = clusterFiler.get(connFiler.getFiler().getPartnerId()+connFiler.getFiler().getClusterMor());
			if(connPartner == null ){
				logger.info("Giveback completed - Partner controller not found on any of the site");
				return new ArrayList<>(Arrays.asList(connFiler.getFiler()));
			}

			initialStatus = connPartner.loadCfStatus();
			logger.info("Partner state: " + initialStatus.getState());
			
			// A partner not yet CONNECTED is polled, with WAITING treated as in progress, and must
			// end CONNECTED.
			if(initialStatus.getState() != CfState.CONNECTED) {
				finalStatus = monitorStatus(connPartner, initialStatus.getState(), connectedStates);
				if( finalStatus.getState() != CfState.CONNECTED ) {
					throw new ZapiException("Giveback failed: "+finalStatus);
				}
			}
			logger.info("giveback completed");
			return new ArrayList<>(Arrays.asList(connFiler.getFiler(),connPartner.getFiler()));
		} catch(TimeoutException te) {
			throw new ZapiException("Filer is taking time. Please reload the inventory after sometime & check the filer status: " +connFiler.getFiler().getName());
		} catch(Exception e) {
			if(e instanceof ZapiException) {
				throw (ZapiException)e;
			}
			throw new ZapiException("Giveback failure: "+e);
		}
	}

	/**
	 * Unlike giveback, a ZapiException here is caught, attached to the filer and returned in a
	 * one-item list instead of thrown. Only other exceptions, including a timeout, are rethrown as
	 * ZapiException.
	 */
	@Override
	public ArrayList<InventoryItem> takeover(ConnectedFiler connFiler, boolean force) throws ZapiException {
		logger.info("Executing takeover: " + connFiler.getFiler().getName()+" & force takeover is "+force);
		try {
			CfStatus initialStatus = connFiler.loadCfStatus();
			connFiler.takeover(force);
			CfStatus finalStatus = monitorStatus(connFiler, initialStatus.getState(), takeoverStates);
			if(finalStatus.getState() != CfState.TAKEOVER){
				throw new ZapiException("Takeover failed: "+finalStatus);
			}
			connFiler.getFiler().setCfState(finalStatus.getState());
			logger.info("Filer state: " + connFiler.getFiler().getCfState());
			//Loading Partner Status 
			
			HashMap<String, ConnectedFiler> clusterFiler = clusterFilerMap.get(connFiler.getFiler().getClusterMor());
			// The partner's state is only read once and recorded, not polled.
			ConnectedFiler connPartner = clusterFiler.get(connFiler.getFiler().getPartnerId()+connFiler.getFiler().getClusterMor());
			if( connPartner == null ) { 
				logger.info("Takeover completed - Partner controller not found on any of the site");
				return new ArrayList<>(Arrays.asList(connFiler.getFiler()));
			}
			CfStatus status = connPartner.loadCfStatus();
			connPartner.getFiler().setCfState(status.getState());
			logger.info("Partner state: " + connPartner.getFiler().getCfState());
			logger.info("Takeover completed");
			return new ArrayList<>(Arrays.asList(connFiler.getFiler(),connPartner.getFiler()));
		} catch (ZapiException ze) {
			logger.warn("Exception during takeover: "+ze.getMessage());
			connFiler.getFiler().setException(ze);
			return new ArrayList<>(Arrays.asList(connFiler.getFiler()));
		} catch (Exception e) {
			throw new ZapiException("Takeover failure: "+e);
		}
	}

	/**
	 * Polls connFiler every monitorPollInterval ms and returns the first status that has left both
	 * the starting state and the intermediate states. Once an intermediate state is seen, initial
	 * is cleared, so any later non-intermediate state ends the poll, even one equal to the
	 * starting state. Example for giveback from TAKEOVER: TAKEOVER (same, keep going),
	 * GIVEBACK_STARTED (initial set to null), WAITING, CONNECTED (returned).
	 */
	protected CfStatus monitorStatus(final ConnectedFiler connFiler, final CfState initialState,
			final EnumSet<CfState> intermediateStates) throws Exception {
		FutureTask<CfStatus> task = new FutureTask<CfStatus>(new Callable<CfStatus>() {
			@Override
			public CfStatus call() throws Exception {
				CfState initial = initialState;
				CfStatus newStatus = null;
				// Cancelling the task interrupts this thread: sleep then throws
				// InterruptedException, or the flag ends the loop.
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(monitorPollInterval);
					newStatus = connFiler.loadCfStatus();
					logger.debug("Status: "+newStatus);
					if (intermediateStates.contains(newStatus.getState())) {
						initial = null; // entered intermediate state
					} else if (newStatus.getState() != initial) {
						break;
					}
				}
				return newStatus;
			}
		});
		ExecutorService executor = null;
		try {
			executor = Executors.newSingleThreadExecutor();
			executor.execute(task);
			// Throws TimeoutException after monitorTimeout seconds. An exception thrown by
			// loadCfStatus comes back wrapped in an ExecutionException.
			CfStatus result = task.get(monitorTimeout, TimeUnit.SECONDS);
			logger.debug("MonitorStatus Returning result: "+result);
			return result;
		} finally {
			// Always cancels with interrupt so the polling thread stops after a timeout or
			// failure. The single-thread executor is then shut down so it does not linger.
			task.cancel(true);
			if(executor!=null) {
				executor.shutdown();
			}
		}
	}
	
	// Save filerMap to persistent storage
	private void saveFilerMap(Map<String, Filer> filerMap) throws ZapiException {
		logger.info("Enter saveFilerMap size: "+filerMap.size());
		// Each Filer is turned back into a FilerCred; the file stores only credentials, and
		// readFilers rebuilds the Filer objects.
		List<FilerCred> filers = new ArrayList<>(filerMap.size());
		for (Filer filer:filerMap.values()){
			logger.info("saveFilerList - "+filer.getName());
			filers.add(new FilerCred(filer));
		}
		saveFilers(filers);
		logger.info("Exit saveFilerMap");
	}

	/**
	 * Overwrites the whole file. Each ObjectOutputStream layer writes into a CipherOutputStream
	 * that encrypts the bytes before they reach the file.
	 */
	private void saveFilers(List<FilerCred> filers) throws ZapiException {
		logger.info("Executing saveFilers");
		FileOutputStream fileOutputStream = null;
		CipherOutputStream cipherOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			File file = getFilerFile();
			fileOutputStream = new FileOutputStream(file);
			cipherOutputStream = new CipherOutputStream(fileOutputStream,
					createCipher(Cipher.ENCRYPT_MODE));
			objectOutputStream = new ObjectOutputStream(cipherOutputStream);
			objectOutputStream.writeObject(filers);
			objectOutputStream.flush();
			// Closing the object stream closes the cipher stream under it, which writes the final
			// padded block. Without this the file would not decrypt.
			objectOutputStream.close();
			logger.debug("saveFilers completed");
		} catch (IOException ex) {
			logger.error("saveFilers failed with IOException.", ex);
			throw new ZapiException("Failed to save filers");
		} finally {
			// Close calls repeated here also run when writing failed partway; each close error is
			// only printed.
			if(objectOutputStream!=null){
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fileOutputStream!=null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * If install.dir is unset the parent is null and the name is resolved relative to the working
	 * directory.
	 */
	protected File getFilerFile() {
		String installDir = System.getProperty("install.dir");
		return new File(installDir, filersFile);
	}

	/**
	 * Reverses saveFilers: decrypts and deserializes the list, rebuilds each Filer and attaches
	 * its site from the SiteProvider of its cluster.
	 */
	private Map<String, Filer> readFilers() throws ZapiException {
		logger.info("Executing readFilers.");

		FileInputStream fileInputStream = null;
		CipherInputStream cipherInputStream = null;
		ObjectInputStream objectInputStream = null;

		try {
			File file = getFilerFile();
			fileInputStream = new FileInputStream(file);
			cipherInputStream = new CipherInputStream(fileInputStream,
					createCipher(Cipher.DECRYPT_MODE));
			objectInputStream = new ObjectInputStream(cipherInputStream);
			@SuppressWarnings("unchecked")
			List<?> list = (List<Object>) objectInputStream.readObject();
			Map<String, Filer> filers = new HashMap<String, Filer>();
			// Only FilerCred entries are kept; any other object in the list is skipped.
			for (Object obj : list) {
				if (obj instanceof FilerCred) {
					FilerCred filerCred = (FilerCred) obj;
					Filer filer = new Filer(filerCred);
					filer.setSite(siteProvider.getSites(filerCred.getClusterMor()).get(
							filerCred.getSiteId()));
					filers.put(filer.getFilerId(), filer);
				}
			}
			logger.info("readFilers completed");
			return filers;
		} catch (FileNotFoundException ex) {
			logger.debug("Ignoring FileNotFoundException");
			return new HashMap<String, Filer>();
		} catch (Exception ex) {
			logger.error("Failed to read filers", ex);
			throw new ZapiException("Failed to read filers");
		} finally {
			if(objectInputStream!=null){
				try {
					objectInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fileInputStream!=null){
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the same key and IV on every call, so data written by saveFilers can be read by
	 * readFilers. The key comes from the runtime class name, so a subclass or renamed class gets a
	 * different key and cannot read an existing file.
	 */
	protected Cipher createCipher(int mode) {
		logger.info("Executing createCipher.");
		try {
			byte[] keyBytes = new byte[KEY_BYTES];
			byte[] ivBytes = new byte[IV_BYTES];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Key bytes are the first 16 bytes of the MD5 digest of the class name; MD5 yields
			// exactly 16 bytes.
			byte[] digest = md5.digest(getClass().getName().getBytes(UTF8));
			System.arraycopy(digest, 0, keyBytes, 0,
					Math.min(digest.length, KEY_BYTES));
			Arrays.fill(digest, (byte) 0);
			md5.reset();
			// The IV is the MD5 of the digest array after it was cleared on the line above, not of
			// the key bytes themselves.
			byte[] ivDigest = md5.digest(digest);
			Arrays.fill(digest, (byte) 0);
			System.arraycopy(ivDigest, 0, ivBytes, 0,
					Math.min(ivDigest.length, IV_BYTES));
			Arrays.fill(ivDigest, (byte) 0);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(keyBytes, KEY_ALGORITHM),
					new IvParameterSpec(ivBytes));
			// The key and IV copies are cleared once init has taken them.
			Arrays.fill(keyBytes, (byte) 0);
			Arrays.fill(ivBytes, (byte) 0);
			logger.info("createCipher completed");
			return cipher;
		} catch (InvalidAlgorithmParameterException ex) {
			logger.error(
					"CreateCipher failed with InvalidAlgorithmParameterException.",
					ex);
			throw new AssertionError(ex);
		} catch (InvalidKeyException ex) {
			logger.error("CreateCipher failed with InvalidKeyException.", ex);
			throw new AssertionError(ex);
		} catch (NoSuchPaddingException ex) {
			logger.error("CreateCipher failed with NoSuchPaddingException.", ex);
			throw new AssertionError(ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error("CreateCipher failed with NoSuchAlgorithmException.",
					ex);
			throw new AssertionError(ex);
		}
	}
}
