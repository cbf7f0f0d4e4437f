/*
 * Runs one launched application as a tenant inside the daemon, talking to its launcher over an
 * asynchronous socket session. The Runnable entry point builds a TenantConfiguration from the
 * parsed RCM and heap arguments and checks it against the daemon heap. It then creates the
 * TenantContext, and inside that tenant redirects System.out, System.err and System.in through
 * message-based streams and picks a plain or shared application ClassLoader. It starts a DaemonApp
 * and destroys the tenant with the app's exit code. Class loaders built for the same class path
 * are shared across all Runner instances through a static table of soft references. An optional
 * leak check forces garbage collections after destroy to see whether the tenant's allocation
 * context is released.
 */
package com.ibm.tenant;

import com.ibm.jvm.Dump;
import com.ibm.oti.vm.VM;
import com.ibm.rcm.resource.CpuTimeResourceAttributes;
import com.ibm.rcm.resource.FileReadResourceAttributes;
import com.ibm.rcm.resource.FileWriteResourceAttributes;
import com.ibm.rcm.resource.RunningThreadsResourceAttributes;
import com.ibm.rcm.resource.SocketReadResourceAttributes;
import com.ibm.rcm.resource.SocketWriteResourceAttributes;
import com.ibm.rcm.resource.config.BasicResourceConfig;
import com.ibm.rcm.resource.config.BasicResourceConfigImpl;
import com.ibm.rcm.resource.config.PlatformResourceConfig;
import com.ibm.rcm.resource.config.PlatformResourceConfigImpl;
import com.ibm.rcm.resource.config.ResourceConfig;
import com.ibm.tenant.internal.TenantAccessFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceAttributesFactory;

import sun.misc.Version;

class Runner implements Runnable
{
  static final int CONNECTION_BROKEN_ERROR = 255;
  static final int EXIT_ERROR = 1;
  public static final String ATTR_DAEMON_APP = "daemon.app";

  private AsynchronousSocketChannel channel;
  Session session;
  /**
   * Maps a class path string to a SoftReference of the shared ClassLoader built for it; static, so
   * every Runner in the daemon sees the same entries, and the collector may clear any entry whose
   * loader is no longer strongly held.
   */
  static Hashtable sharedClassPaths = new Hashtable();
  String mainClassName;

  private Properties properties;
  private Map<String, String> env;
  private String[] appArgs;

  final boolean showVersion;
  private String[] javaagents;
  private ArrayList<ParameterParser.RcmVmArg> rcmVmArgs;
  URL[] classpath;
  String auth;
  TenantContext context;

  /**
   * Counter that prefixes tenant IDs; incrementAndGet makes the first tenant for main class Foo
   * "1.Foo", the next tenant "2.Foo", with no two Runners getting the same number.
   */
  private static AtomicLong index = new AtomicLong(0);
  private static final int OBJECT_LEAKAGE_ERROR = 0x6c65616b;
  private static boolean doObjectLeakageValidation;
  private static boolean dumpOnObjectLeak;
  /**
   * Upper bound on the rounds of forced collection that destroyTenantAndCheckForUnbind runs before
   * treating the allocation context as leaked.
   */
  private static final int maximumNumberOfGCsForLeakageValidation = 10;

  static
  {
    // Only a case-insensitive "true" turns the leak check on; an absent property or any other
    // value such as "yes" leaves it off, and the same rule applies to the dump flag below.
    String objectLeakValidationString = System.getProperty("javad.objectLeakValidation");
    if (null == objectLeakValidationString) {
      Runner.doObjectLeakageValidation = false;
    } else {
      Runner.doObjectLeakageValidation = objectLeakValidationString.equalsIgnoreCase("true");
    }

    String dumpOnObjectLeakString = System.getProperty("javad.dumpOnObjectLeak");
    if (null == dumpOnObjectLeakString) {
      Runner.dumpOnObjectLeak = false;
    } else {
      Runner.dumpOnObjectLeak = dumpOnObjectLeakString.equalsIgnoreCase("true");
    }
  }

  /**
   * Copies everything it needs out of the parser up front, so the parser is not used again once
   * run() starts on another thread.
   */
  public Runner(AsynchronousSocketChannel channel, Session session, ParameterParser parser)
  {
    this.channel = channel;
    this.session = session;

    this.mainClassName = parser.getMainClassName();
    this.properties = parser.getProperties();
    this.env = parser.getEnvs();
    this.appArgs = parser.getAppArgs();
    this.rcmVmArgs = parser.getRcmVmArgs();
    this.classpath = parser.getClasspath();
    this.auth = parser.getAuth();
    this.javaagents = parser.getJavaagentArgs();
    this.showVersion = parser.getShowVersion();

    session.setCommandLine(parser.getCommandLine());
    // The launcher PID comes from the environment the launcher sent, under the key
    // externalprocess.pid, not from a separate field of the parser.
    session.setLauncherPID(env.get("externalprocess.pid"));
  }

  /**
   * Finds or creates the shared ClassLoader for classPath in sharedClassPaths.
   *
   * @param classPath
   * @return a tenant ClassLoader whose parent is the shared ClassLoader
   */
  public ClassLoader shareClassLoader(String classPath)
  {

    // Check if sharedEntry already exists for this classPath
    SoftReference<ClassLoader> sharedEntry = (SoftReference) Runner.sharedClassPaths.get(classPath);
    // The first lookup runs without the lock, so the common case of a live cached loader never
    // contends on the table.
    ClassLoader sharedLoader = null;

    if (null != sharedEntry) {
      sharedLoader = sharedEntry.get();
    }

    // Create if needed
    if (null == sharedLoader) {
      // Double-checked creation: the entry is read again under the table's monitor because another
      // Runner may have created or replaced it since the unlocked read.
      synchronized (sharedClassPaths) {
        sharedEntry = (SoftReference) Runner.sharedClassPaths.get(classPath);

        if (null != sharedEntry) {
          // Entry exists, try to get it dereffed
          sharedLoader = sharedEntry.get();
          // A cleared soft reference is dropped at once, so the table never keeps a dead entry for
          // a class path that is about to be rebuilt.
          if (sharedLoader == null) {
            sharedClassPaths.remove(classPath);
          }
        }

        // If not dereffed entry above, then create and save it off
        if (null == sharedLoader) {
          try {
            // The shared loader is created through ROOT_TENANT.primitiveRun rather than under the
            // calling tenant, with the system ClassLoader as parent and the real class path.
            sharedLoader =
                TenantContext.ROOT_TENANT.primitiveRun(new ParameterizedRunnable<ClassLoader, String>()
                {
                  public ClassLoader run(String enteredClassPath)
                  {
                    return context.createAppClassLoader(ClassLoader.getSystemClassLoader(),
                                                        enteredClassPath);
                  }
                }, classPath);
          } catch (TenantException e) {
            // TenantException is checked, so it is wrapped; run() then reports it through its
            // Throwable handler.
            throw new RuntimeException(e);
          }
          sharedEntry = new SoftReference(sharedLoader);
          Runner.sharedClassPaths.put(classPath, sharedEntry);
        }
      }
    }

    // Return a ClassLoader around the shared one
    return context.createAppClassLoader(sharedLoader, "");
  }

  /**
   * Sets up the tenant's stdout, stderr and stdin streams over the session.
   */
  final void setTenantChannels(String daemonConsoleEncoding)
  {
    // Both streams send over the session, not the channel passed here; stdout data goes out as
    // message type 3 and stderr data as type 4, each with an 8192-byte buffer.
    LaunchedAppOutputStream stdoutStream =
        new LaunchedAppOutputStream(this.channel, 8192, 3);
    LaunchedAppOutputStream stderrStream =
        new LaunchedAppOutputStream(this.channel, 8192, 4);
    PrintStream stdout = null;
    PrintStream stderr = null;
    boolean bUseSystemDefault = true;
    UnsupportedEncodingException  encodingExp = null;
    String definedConsoleEncoding = System.getProperty("console.encoding");

    // The console.encoding system property wins when it is set and non-empty; an unsupported name
    // there is kept and printed later instead of failing the launch.
    if (null != definedConsoleEncoding && definedConsoleEncoding.length() != 0)
    {
      try
      {
        stdout = new PrintStream(stdoutStream, true, definedConsoleEncoding);
        stderr = new PrintStream(stderrStream, true, definedConsoleEncoding);

        bUseSystemDefault = false;
      }
      catch (UnsupportedEncodingException e)
      {
        encodingExp = e;
      }
    }

    // Fallback path: uses the encoding passed in from run(), and only then prints the stored
    // console.encoding failure, because the tenant's stderr exists only after this step.
    if (bUseSystemDefault)
    {
      try
      {
        stdout = new PrintStream(stdoutStream, true, daemonConsoleEncoding);
        stderr = new PrintStream(stderrStream, true, daemonConsoleEncoding);

        if (null!= encodingExp){
          encodingExp.printStackTrace(stderr);
        }
      }
      catch (UnsupportedEncodingException e)
      {
        // An encoding the daemon itself reports is expected to be supported, so a failure here is
        // treated as an internal error rather than a launch error.
        throw new AssertionError(e);
      }
    }

    // Both the tenant configuration and the System streams are set, which assumes this runs inside
    // context.run so the System setters act for this tenant.
    TenantConfiguration tenantConfig = this.context.getConfiguration();
    tenantConfig.setErr(stderr);
    System.setErr(stderr);
    tenantConfig.setOut(stdout);
    System.setOut(stdout);
    tenantConfig.setIn(new BufferedInputStream(new LaunchedAppInputStream()));
    System.setIn(tenantConfig.getIn());
  }

  @Override
  public void run()
  {
    String strErr = null;
    // Failures are reported to the launcher as a stderr message
    try {

      context = createTenantContext();
      if (null == context) {
        // The configuration was refused and the session already closed with the error.
        return;
      }

      // The thread is renamed here and again after context.run, so thread dumps show which tenant
      // the Runner is serving at each stage.
      Thread.currentThread().setName(this.getClass().getName() + " for " + context.getID());

      String classPathSharingDefault =
          System.getProperty("javad.shareClasspathDefault");

      // Read in the daemon before entering the tenant, and passed into the tenant code as a final
      // local.
      final String daemonConsoleEncoding = System.getProperty("ibm.system.encoding");

      // Everything in this Runnable runs inside the new tenant, so streams, class loader and host
      // tenant are bound to it before the app starts.
      context.run(new Runnable()
      {
        public void run()
        {
          // Set up the stdout/stderr and stdin channels for the Launched Application.
          setTenantChannels(daemonConsoleEncoding);

          ClassLoader loader = null;
          // Try ClassLoader sharing:
          String classPath =
              context.getConfiguration().getProperties().getProperty("java.class.path");

          // Only consider sharing a ClassLoader if a class path is set.
          if (null != classPath) {

            String classPathSharing =
                context.getConfiguration().getProperties()
                    .getProperty("com.ibm.tenant.shareClasspath");
            if (null != classPathSharing) {
              // Sharing rule: the tenant property com.ibm.tenant.shareClasspath set to "true" or
              // an empty value shares; any other value, for example "false", turns sharing off
              // even when the daemon default is on.
              if (classPathSharing.equalsIgnoreCase("true")
                  || classPathSharing.equalsIgnoreCase("")) {
                loader = shareClassLoader(classPath);
              }
            } else {
              // See if default share is set, and act accordingly
              if (null != classPathSharingDefault) {
                if (classPathSharingDefault.equalsIgnoreCase("true")
                    || classPathSharingDefault.equalsIgnoreCase("")) {
                  loader = shareClassLoader(classPath);
                }
              }
            }
          }

          if (null == loader) {
            // No sharing: create an application ClassLoader over the system ClassLoader
            loader = context.createAppClassLoader(ClassLoader.getSystemClassLoader());
          }
          context.getConfiguration().setClassLoader(loader);

          // Binds the chosen loader to this tenant in the VM after the configuration has been
          // given the same loader.
          VM.setHostTenant(loader, context);
          if (showVersion) {
              Version.print(System.out);
          }
        }
      });

      Thread.currentThread().setName("Runner thread for " + context.getID());

      session.setTenant(context);

      DaemonApp app =
          new DaemonApp(this.mainClassName,
                        context,
                        this.channel,
                        this.session,
                        this.javaagents);
      // Stored as a tenant attribute under daemon.app so code that holds only the TenantContext
      // can reach the running app.
      context.setAttribute(ATTR_DAEMON_APP, app);

      // Blocks until the app finishes and yields the exit code later passed to destroy and to
      // session.exit.
      int exitCode = app.start(this.appArgs);

      // Clears the local reference so this frame does not keep the DaemonApp reachable while the
      // leak check below forces collections.
      app = null;

      if (Runner.doObjectLeakageValidation) {
        // When the allocation context does not become unbound, both the session and the whole
        // daemon exit with OBJECT_LEAKAGE_ERROR, so the normal session.exit below is never
        // reached.
        if (!destroyTenantAndCheckForUnbind(exitCode)) {
          session.exit(OBJECT_LEAKAGE_ERROR);
          System.exit(OBJECT_LEAKAGE_ERROR);
        }
      }
      else {
        TenantAccessFactory.getAccess().destroy(this.context, exitCode);
      }
      session.exit(exitCode);
      return;

    } catch (ClassNotFoundException e) {
      // A missing main class is reported with its own message naming the class; every other
      // failure shares one message with the exception text and class.
      strErr = com.ibm.oti.util.Msg.getString("T0P", mainClassName);
    } catch (TenantException e) {
      strErr = com.ibm.oti.util.Msg.getString("T0T", e.getMessage(), e.getClass());
    } catch (Throwable e) {
      strErr = com.ibm.oti.util.Msg.getString("T0T", e.getMessage(), e.getClass());
    }

    // The error is sent and the tenant destroyed with code 1 only if destroy has not already run,
    // so a failure after the tenant was torn down is not reported or destroyed twice.
    if ((null == context) || !context.destroyAlreadyCalled()) {
      Msg stderrMessage;
      Log.debug("Runner.run() failed to launch tenant error=" + strErr);
      stderrMessage = Msg.createStderrMessage(strErr);
      session.writeMsg(stderrMessage);
      if (null != context) {
        TenantAccessFactory.getAccess().destroy(context, EXIT_ERROR);
      }
    }

    // After a failure the session exits with the tenant's stored exit value when a context exists,
    // otherwise with 1.
    if (null != context) {
      session.exit(context.getExitValue());
    } else {
      session.exit(EXIT_ERROR);
    }
  }

  /*
   * Build TenantConfiguration based on RCM arguments found in the connection.
   */
  private TenantConfiguration getTenantConfiguration ()
  {
    // With no RCM arguments the configuration keeps its defaults and no resource constraints are
    // set at all.
    TenantConfiguration configuration = new TenantConfiguration();
    if (rcmVmArgs.size() == 0) {
        return configuration;
    }

    boolean bIsFullRCMSupport = isFullRCMSupport();
    Map<ResourceAttributes, ResourceConfig> resConfigs =
        new HashMap<ResourceAttributes, ResourceConfig>();

    for (ParameterParser.RcmVmArg arg : rcmVmArgs) {
        // Thread limits are always honoured; the cpu, diskIO and netIO branches need full RCM
        // support, and without it those names fall through to the unknown-resource message.
        if ("threads".equals(arg.getResourceName()))
        {
            ResourceAttributes threadHandle =
                ResourceAttributesFactory
                    .getInstanceByName(RunningThreadsResourceAttributes.class.getName());
            BasicResourceConfig threadRC = new BasicResourceConfigImpl(threadHandle);
            threadRC.setReservation(arg.getReservation());
            threadRC.setLimit(arg.getLimit());
            resConfigs.put(threadHandle, threadRC);
        }
        else if ("cpu".equals(arg.getResourceName()) && true == bIsFullRCMSupport) {
            CpuTimeResourceAttributes cpuHandle =
                (CpuTimeResourceAttributes) ResourceAttributesFactory
                    .getInstanceByName(CpuTimeResourceAttributes.class.getName());
            PlatformResourceConfig cpuRC = new PlatformResourceConfigImpl(cpuHandle);
            long maxCpu = cpuHandle.getMaxBandwidth();
            // CPU values are percentages of the maximum bandwidth: with a max of 1000, reservation
            // 20 and limit 50 become 200 and 500; the casts truncate any fraction.
            setRcmConfig(resConfigs, cpuHandle, cpuRC, (long) (arg.getReservation()*0.01*maxCpu), (long) (arg.getLimit()*0.01*maxCpu));
        }
        else if ("diskIO".equals(arg.getResourceName()) && true == bIsFullRCMSupport) {
            FileReadResourceAttributes fileReadHandle =
                (FileReadResourceAttributes) ResourceAttributesFactory
                    .getInstanceByName(FileReadResourceAttributes.class.getName());
            PlatformResourceConfig fileReadRC = new PlatformResourceConfigImpl(fileReadHandle);
            FileWriteResourceAttributes fileWriteHandle =
                (FileWriteResourceAttributes) ResourceAttributesFactory
                    .getInstanceByName(FileWriteResourceAttributes.class.getName());
            PlatformResourceConfig fileWriteRC = new PlatformResourceConfigImpl(fileWriteHandle);
            // One diskIO argument sets the same reservation and limit on both the read and the
            // write resource, unscaled; netIO below does the same for socket read and write.
            setRcmConfig(resConfigs, fileReadHandle, fileReadRC, arg.getReservation(), arg.getLimit());
            setRcmConfig(resConfigs, fileWriteHandle, fileWriteRC, arg.getReservation(), arg.getLimit());
        }
        else if ("netIO".equals(arg.getResourceName()) && true == bIsFullRCMSupport) {
            SocketReadResourceAttributes socketReadHandle =
                (SocketReadResourceAttributes) ResourceAttributesFactory
                    .getInstanceByName(SocketReadResourceAttributes.class.getName());
            PlatformResourceConfig socketReadRC = new PlatformResourceConfigImpl(socketReadHandle);
            SocketWriteResourceAttributes socketWriteHandle =
                (SocketWriteResourceAttributes) ResourceAttributesFactory
                    .getInstanceByName(SocketWriteResourceAttributes.class.getName());
            PlatformResourceConfig socketWriteRC = new PlatformResourceConfigImpl(socketWriteHandle);
            setRcmConfig(resConfigs, socketReadHandle, socketReadRC, arg.getReservation(), arg.getLimit());
            setRcmConfig(resConfigs, socketWriteHandle, socketWriteRC, arg.getReservation(), arg.getLimit());
        }
        else if ("heap".equals(arg.getResourceName()))
        {
            // Heap uses the reservation as minimum and the limit as maximum; a repeated heap
            // argument overwrites the earlier one.
            configuration.setHeapMinimum(arg.getReservation());
            configuration.setHeapMaximum(arg.getLimit());
        }
        else {
            // An unknown or unsupported resource is reported on the launcher's stderr and skipped;
            // the tenant still launches with the remaining settings.
            Msg msg = Msg.createStderrMessage(com.ibm.oti.util.Msg.getString("R68", arg.getResourceName()));
            session.writeMsg(msg);
        }
    }
    configuration.setResourceConstraints(resConfigs);
    return configuration;
  }

  /**
   * Full RCM support is on when either the daemon's javad.fullRCM system property or the tenant's
   * own javad.fullRCM property is "true", ignoring case.
   */
  private boolean isFullRCMSupport() {
      String fullRCMSupport = System.getProperty("javad.fullRCM");
      String tenantFullRCMSupport = (properties != null) ? properties.getProperty("javad.fullRCM") : null;
      if (!"true".equalsIgnoreCase(fullRCMSupport)
             && !"true".equalsIgnoreCase(tenantFullRCMSupport)) {
          return false;
      }
      return true;
  }
  /**
   * Shared by the cpu, disk and network branches: sets bandwidth reservation and limit on the
   * config and records it under its resource handle.
   */
  private void setRcmConfig(Map<ResourceAttributes, ResourceConfig> resConfigs,
        ResourceAttributes resAttributes,
        PlatformResourceConfig rc,
        long reservation,
        long limit) {
        rc.setBandwidthReservation(reservation);
        rc.setBandwidthLimit(limit);
        resConfigs.put(resAttributes, rc);
  }

  private boolean validateTenantConfiguration(TenantConfiguration configuration) {
    /* A tenant's heap maximum may not exceed the daemon's Runtime.maxMemory(). */
    if (configuration.getHeapMaximum() > Runtime.getRuntime().maxMemory()) {
        // Message arguments are the main class, the requested maximum and the daemon maximum, in
        // that order.
        Object[] args = new Object[3];
        args[0] = mainClassName;
        args[1] = new Long(configuration.getHeapMaximum());
        args[2] = new Long(Runtime.getRuntime().maxMemory());
        Msg msg = Msg.createStderrMessage(com.ibm.oti.util.Msg.getString("T0Q", args));
        // The session is closed here with the error, so the caller only has to stop on false.
        session.close(msg);
        return false;
    }
    return true;
  }

  /**
   * Creates the TenantContext for the launched application, or returns null if its configuration
   * is not valid.
   */
  public TenantContext createTenantContext()
      throws TenantException
  {
    // Configuration order: resource limits first, then validation, then properties, environment
    // and class loader, so an invalid heap request stops before any tenant is created.
    TenantConfiguration configuration = getTenantConfiguration();
    if(!validateTenantConfiguration(configuration)) {
        return null;
    }
    // set tenant properties
    configuration.setProperties(properties);
    configuration.setEnvironment(env);

    // The class loader set here is the creating thread's; run() replaces it with the application
    // loader inside the tenant.
    configuration.setClassLoader(Thread.currentThread().getContextClassLoader());

    // Tenant ID is the next counter value, a dot, and the main class name.
    TenantContext tenant = TenantContext.create(index.incrementAndGet() + "." + this.mainClassName, configuration);

    return tenant;
  }

  /**
   * Buffers the launched application's output and sends it over the session as messages of
   * msgType.
   */
  class LaunchedAppOutputStream extends OutputStream
  {
    /**
     * Direct buffer of the size given; position counts bytes waiting to be sent.
     */
    private ByteBuffer buffer;
    int msgType;

    LaunchedAppOutputStream(AsynchronousSocketChannel channel, int bufferSize, int msgType)
    {
      this.msgType = msgType;
      this.buffer = ByteBuffer.allocateDirect(bufferSize);
    }

    @Override
    public synchronized void write(int b)
        throws IOException
    {
      byte data = (byte) b;
      // A full buffer is flushed before the new byte is stored, so with 8192 bytes of capacity the
      // 8193rd write sends the first 8192 as one message.
      if (!this.buffer.hasRemaining())
      {
        flush();
      }
      this.buffer.put(data);
    }

    @Override
    public synchronized void flush()
        throws IOException
    {
      final int size = this.buffer.position();
      // Empty buffer: nothing is sent, so flush or close with no pending output makes no message.
      if (0 == size) {
        return;
      }
      final ReturnValue<Msg> returnVal = new ReturnValue<Msg>();
      try
      {
        // Allocate the message in the root tenant
        TenantContext.ROOT_TENANT.primitiveRun(new Runnable()
        {
          @Override
          public void run()
          {
            returnVal.setResult(new Msg(msgType, new byte[size]));
          }
        });
      } catch (TenantException e1)
      {
        throw new IOException(e1);
      }
      Msg msg = returnVal.getResult();

      // Rewind sets the position to 0 so get copies exactly size bytes into the body; the second
      // rewind empties the buffer for the next writes.
      this.buffer.rewind();
      this.buffer.get(msg.body);
      this.buffer.rewind();
      boolean messageSent = session.writeMsg(msg);
      if (!messageSent)
      {
        // A failed send becomes an IOException; with autoflush PrintStreams that error is absorbed
        // by the PrintStream rather than thrown to the app.
        throw new IOException("Connection broken");
      }
    }

    @Override
    public synchronized void close()
        throws IOException
    {
      // Closing only flushes; the session and socket stay open for the other stream.
      flush();
    }
  }

  /**
   * InputStream used for System.in, reading from the launcher's stdin over the session.
   */
  class LaunchedAppInputStream extends InputStream
  {
    class TenantStdinLock
    {
    };

    // Serializes stdin request/reply cycles
    TenantStdinLock lock = new TenantStdinLock();

    @Override
    public int read()
        throws IOException
    {
      byte[] b = new byte[1];
      int rt = read(b);
      if (rt == 1) {
        // Masking keeps byte 0xFF as 255 so it is not mistaken for end of stream; any result other
        // than one byte, including 0, is returned as -1.
        return b[0] & 0xff;
      }
      return -1;
    }

    /*
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len)
        throws IOException
    {
      Msg stdinReply;
      int bytesRead;

      if (null == b) {
        throw new NullPointerException();
      }

      // Standard InputStream argument checks: bad offsets throw, and a zero length returns 0
      // without asking the launcher.
      if (off >= 0 && len >= 0 && off + len <= b.length) {
        if (len == 0) {
          return 0;
        }
      } else {
        throw new IndexOutOfBoundsException();
      }

      // The request body is len as a 4-byte big-endian int; for len 3 it is 00 00 00 03, sent as
      // message type 1.
      ByteBuffer bb = ByteBuffer.allocate(4);
      bb.putInt(len);
      bb.rewind();
      Msg stdinRequest = new Msg(1, bb.array());

      // Hold the stdin lock across sending the request and reading the reply so that
      // request/reply cycles do not mix.
      synchronized (this.lock)
      {
        boolean sentRequest = session.writeMsg(stdinRequest);
        if (!sentRequest)
        {
          session.terminateSessionIfConnectionBroken();
          throw new IOException("Connection broken");
        }

        // The reply is read straight from the session channel, so this lock must keep two tenant
        // threads from each taking the other's reply.
        stdinReply = Msg.readNext(session.channel);

        if (null == stdinReply)
        {
          Log.debug("Error reading STDIN reply for session=" + session);
          session.terminateSessionIfConnectionBroken();
          throw new IOException("Connection broken");
        }

        bytesRead = stdinReply.body.length;
        Log.debug("Read nbyte=" + bytesRead + " from remote stdin, expected=" + len
            + " for session=" + session);

        // A reply longer than requested would overrun the caller's range, so it is rejected; a
        // shorter one, even empty, is copied and its length returned.
        if (bytesRead > len)
        {
          throw new IOException("Unexpected stdin reply length " + bytesRead + ", expected at most " + len);
        }

        System.arraycopy(stdinReply.body, 0, b, off, bytesRead);
      }

      return bytesRead;
    }

    public int read(byte[] b)
        throws IOException
    {
      return read(b, 0, b.length);
    }
  }

  /**
   * Destroy the Tenant and check whether its AllocationContext becomes UNBOUND.
   *
   * @param exitCode The exit value for the Tenant.
   * @return true if the AllocationContext became UNBOUND
   */
  private boolean destroyTenantAndCheckForUnbind(int exitCode)
  {
    /*
     * Obtain the AllocationContext ref so that after destroying the Tenant we can test whether the
     * AllocationContext has entered the UNBOUND state.
     */
    long allocationContextRef = context.getAllocationContextRef();
    // Must run before anything else destroys the tenant, because it reads the allocation context
    // reference from context and sets context to null.
    boolean allocationContextUnbound = false;

    /* Assert that the AllocationContext instance is BOUND or UNBINDING */
    long allocationContextBindState =
        TenantContext.getAllocationContextBindState(allocationContextRef);
    // States 1 and 2 are accepted as the starting points; any other state aborts the check with a
    // RuntimeException.
    if ((1L != allocationContextBindState)
        && (2L != allocationContextBindState)) {
      throw new RuntimeException("Checking an AllocationContext that's not BOUND or UNBINDING.  AC: "
                                 + Long.toHexString(allocationContextRef) + " State: "
                                 + Long.toHexString(allocationContextBindState));
    }

    /* Set the recycleIfUnbound tag of the AllocationContext structure to inhibit recycling. */
    TenantContext.setRecycleIfUnboundForAllocationContext(allocationContextRef, false);

    // Destroying through TenantAccess and dropping both the session's and this Runner's references
    // leaves nothing here that keeps the tenant reachable.
    TenantAccess.getAccess().destroy(context, exitCode);
    session.setTenant(null);
    context = null;

    /* Check whether the AllocationContext instance has entered the UNBOUND state */
    int i;
    // Up to maximumNumberOfGCsForLeakageValidation rounds; each does two collections, runs
    // finalization until no objects are pending, then two more collections, and stops as soon as
    // the state reads 0.
    for (i = 0; i < Runner.maximumNumberOfGCsForLeakageValidation; ++i) {
      /* Perform a heavy GC */
      System.gc();
      System.gc();
      while (0 < ManagementFactory.getMemoryMXBean().getObjectPendingFinalizationCount()) {
        System.runFinalization();
      }
      System.runFinalization();
      System.gc();
      System.gc();

      allocationContextBindState = TenantContext.getAllocationContextBindState(allocationContextRef);
      if (0L == allocationContextBindState) {
        allocationContextUnbound = true;
        break;
      }
    }
    // A leak is logged with the reference in hex, and a system dump is taken only when
    // javad.dumpOnObjectLeak was "true".
    if (!allocationContextUnbound) {
      Log.debug("Failed to destroy Tenant with Allocation Context: " + Long.toHexString(allocationContextRef));
      if (Runner.dumpOnObjectLeak) {
        Dump.SystemDump();
      }
    }

    /* Clear the recycleIfUnbound tag of the AllocationContext structure */
    TenantContext.setRecycleIfUnboundForAllocationContext(allocationContextRef, true);

    return allocationContextUnbound;
  }
}
