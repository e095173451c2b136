package com.intellij.code.provenance.core.claude.listeners.server

import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.ide.BuiltInServerManager
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.writeText

/**
 * Service responsible for dumping the built-in HTTP server port information to a temporary file.
 */
@Service(Service.Level.PROJECT)
class ServerPortDumpService(private val project: Project) : Disposable {

  @Volatile private var portFile: Path? = null
  @Volatile private var disposed = false

  companion object {
    private val LOG = logger<ServerPortDumpService>()
    private const val PORT_FILE_SUFFIX = "-provenance-port.txt"

    fun getInstance(project: Project): ServerPortDumpService =
        project.service<ServerPortDumpService>()

    /**
     * Computes MD5 hash of the given path string.
     */
    private fun computePathHash(path: String): String {
      // The project path is hashed only to produce a fixed-length file name derived from the path,
      // so each project gets its own port file.
      val md = MessageDigest.getInstance("MD5")
      val hashBytes = md.digest(path.toByteArray())
      // Each byte becomes two lowercase hex digits, giving 32 characters for an MD5 digest.
      return hashBytes.joinToString("") { "%02x".format(it) }
    }
  }

  /**
   * Dumps the server port information to a temporary file that contains the project path MD5 hash.
   * The file contains only the port number.
   */
  suspend fun dumpServerPortToFile() {
    // Skip dumping port in unit tests unless explicitly enabled
    if (ApplicationManager.getApplication().isUnitTestMode && !java.lang.Boolean.getBoolean("provenance.dump.port")) {
      LOG.info("Skipping server port dump in unit test mode")
      return
    }

    // Waiting for the server and writing the file block, so they run on the IO dispatcher.
    withContext(Dispatchers.IO) {
      try {
        LOG.info("Waiting for BuiltInServerManager to start...")
        // Wait for the built-in server to start
        BuiltInServerManager.getInstance().waitForStart()

        // The port is read only after waitForStart returns, so the file never holds a port from
        // before the server started.
        val port = BuiltInServerManager.getInstance().port

        val projectPath = getProjectDirectory(project)
        val projectPathHash = computePathHash(projectPath.toString())

        // Create temporary file with specific naming pattern
        val tempDir = Path.of(System.getProperty("java.io.tmpdir"))
        val portFileName = "$projectPathHash$PORT_FILE_SUFFIX"
        // The file name is the project path hash followed by -provenance-port.txt in the system
        // temp directory, so a reader can find it from the project path alone.
        val portFilePath = tempDir.resolve(portFileName)

        // Write the port number

        portFilePath.writeText(port.toString())

        LOG.info("Server port information written to: ${portFilePath.toAbsolutePath()}")
        // Set only after a successful write, so dispose never deletes a file this service did not
        // write; a dispose that ran before the write leaves the delete to this thread.
        portFile = portFilePath
        if (disposed) Files.deleteIfExists(portFilePath)

      } catch (e: Exception) {
        // A failure is logged and not rethrown, so the caller continues without a port file.
        LOG.error("Failed to dump server port information", e)
      }
    }
  }

  override fun dispose() {
    disposed = true
    // Clean up the port file when the service is disposed
    portFile?.let { file ->
      try {
        // Delete failures are ignored so disposal always completes.
        Files.deleteIfExists(file)
      } catch (e: Exception) {
      }
    }
  }
}
