/*
 * Provides entry points that start profiling for a run configuration, attach a profiler to a
 * running process, stop a running session before attaching, and badge a tool window icon while a
 * matching session runs. Each path picks the memory or performance executor from an ExecutorType,
 * reports profilingStarted, then builds and launches an execution environment. Strings these
 * functions use come from a table that is unpacked when the file loads and decoded one entry at a
 * time on first request. The decoded entries are cached in a parallel array for later calls.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.ExecutionManager
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.util.ui.JBUI
import com.jetbrains.dotMemory.DotMemoryProfilingExecutor
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotMemory.run.configurations.DotMemoryAttachProfileState
import com.jetbrains.dotProfiler.configurations.LastUsedAttachConfiguration
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerData
import com.jetbrains.dotProfiler.configurations.run.configurations.setDotProfilerData
import com.jetbrains.dotTrace.DotTraceProfilingExecutor
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.dotTrace.run.configurations.DotTraceAttachProfileState
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotAttachRequest
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import icons.ReSharperIcons
import javax.swing.Icon

// Per-position XOR keys used when unpacking the encrypted string table
private val SEGMENT_KEYS = intArrayOf(4, 73, 85, 10, 84, 46, 102)

// Initial key adjustment, selected by the first character of an encrypted string
private val CHAR_SHIFTS = intArrayOf(
	42, 122, 227, 241, 129, 201, 152, 167, 28, 85,
	225, 3, 44, 4, 184, 62, 163, 132, 147, 224,
	115, 88, 75, 214, 14, 223, 134, 244, 153, 93,
	181, 190, 159, 135, 139, 199, 50, 109, 53, 86,
	101, 23, 105, 162, 80, 240, 43, 169, 165, 52,
	84, 231, 29, 58, 108, 207, 133, 221, 182, 98,
	114, 83, 146, 179, 102, 54, 200, 222, 249, 68,
	213, 47, 196, 17, 173, 204, 137, 253, 176, 107,
	148, 69, 91, 82, 81, 226, 45, 2, 185, 242,
	183, 205, 160, 170, 228, 171, 18, 89, 19, 1,
	27, 186, 138, 30, 76, 79, 110, 245, 0, 70,
	36, 71, 239, 174, 63, 116, 217, 142, 131, 238,
	112, 6, 51, 20, 48, 25, 121, 7, 10, 157,
	60, 161, 218, 59, 94, 57, 136, 56, 234, 206,
	26, 64, 97, 8, 128, 104, 158, 124, 177, 230,
	125, 151, 211, 248, 12, 90, 78, 31, 61, 145,
	118, 168, 209, 252, 95, 164, 208, 233, 189, 246,
	74, 220, 203, 119, 35, 96, 5, 202, 251, 130,
	77, 111, 155, 195, 22, 154, 38, 9, 11, 127,
	46, 212, 24, 65, 13, 250, 193, 175, 216, 141,
	236, 144, 32, 106, 235, 166, 192, 254, 172, 143,
	215, 210, 120, 72, 92, 126, 40, 255, 113, 87,
	187, 191, 73, 16, 247, 34, 100, 117, 140, 194,
	229, 197, 49, 37, 150, 103, 123, 180, 15, 39,
	67, 243, 156, 178, 41, 219, 232, 198, 99, 237,
	21, 55, 33, 149, 188, 66
)

/**
 * Top-level properties initialize in declaration order, so this must stay below SEGMENT_KEYS,
 * which loadEncryptedStrings reads while it builds the table.
 */
private val encryptedStrings: Array<String?> = loadEncryptedStrings()
/**
 * Same size as the table; a slot stays null until decryptString fills it, and after that the
 * cached string is returned as is.
 */
private val decryptedStrings = arrayOfNulls<String>(28)

// Each segment holds length-prefixed entries; the first entry's length is given separately
private fun loadEncryptedStrings(): Array<String?> {
	// Entries from both segments fill consecutive slots, so their total must fit in these 28 slots
	// or the write below throws.
	val table = arrayOfNulls<String>(28)
	var count = 0
	// Each triple holds segment text, the length of its first entry and a key for the whole
	// segment; every later entry is preceded by one character whose code is its length.
	for ((segment, firstLength, segmentKey) in listOf(Triple("xxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx", 6, 23), Triple("xxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx", 7, 64))) {
		var position = 0
		var length = firstLength
		while (true) {
			// A length prefix that runs past the end of the segment makes substring throw.
			val chars = segment.substring(position, position + length).toCharArray()
			var index = 0
			// The do-while runs at least once, so an entry of length zero would throw at chars[0];
			// every length must be at least one.
			do {
				// The mask cycles through the seven SEGMENT_KEYS and restarts at each entry; for
				// example, character 9 of an entry uses SEGMENT_KEYS[2], since 9 % 7 = 2.
				chars[index] = (chars[index].code xor (segmentKey xor SEGMENT_KEYS[index % 7])).toChar()
				index++
			} while (index < chars.size)
			// count is not reset between segments, so the second segment's slots follow directly
			// after the first segment's.
			table[count++] = String(chars).intern()
			position += length
			// When the position stops short of the end, the character found there is the next
			// entry's length, and the increment steps past it.
			if (position >= segment.length) break
			length = segment[position].code
			position++
		}
	}
	return table
}

// Decodes a table entry on first use and caches the result
private fun decryptString(index: Int, seed: Int, key: Int): String {
	// The slot comes from the low 16 bits of the three values XORed together; a result above 27
	// indexes past both arrays and throws.
	val slot = (index xor key xor 0xfffffc29.toInt()) and 0xffff
	if (decryptedStrings[slot] == null) {
		val chars = encryptedStrings[slot]!!.toCharArray()
		// The shift is chosen from the still-encoded first character, so it is read before any
		// character is changed.
		val shift = CHAR_SHIFTS[chars[0].code and 0xff]
		val mixed = seed xor key
		// Even positions start from the low byte of seed xor key and odd positions start from the
		// second byte; each has the shift subtracted and is wrapped to 0..255, e.g. 10 - 42 = -32
		// becomes 224.
		var evenKey = (mixed and 0xff) - shift
		if (evenKey < 0) evenKey += 256
		var oddKey = ((mixed and 0xffff) ushr 8) - shift
		if (oddKey < 0) oddKey += 256
		for (i in chars.indices) {
			if (i % 2 == 0) {
				chars[i] = (chars[i].code xor evenKey).toChar()
				// The key is rotated right by 3 within 8 bits and mixed with the decoded character
				// (1 rotates to 32), so each lane depends on every earlier character and decoding
				// must run from the start.
				evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
			} else {
				chars[i] = (chars[i].code xor oddKey).toChar()
				oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
			}
		}
		decryptedStrings[slot] = String(chars).intern()
	}
	return decryptedStrings[slot]!!
}

/**
 * Each executor type maps to a fixed table entry, so repeated reads return the same cached string.
 */
val ExecutorType.id get() = when (this) {
	ExecutorType.Memory -> decryptString(474866610 + 4096, -474866610 - 329, 138804278202266L.toInt())
	ExecutorType.Performance -> decryptString(474866610 + 4095, 474866610 + 1079, 138804278202266L.toInt())
}
/**
 * Returns silently if the executor extension is not registered or no environment can be built;
 * profilingStarted fires before the environment is built. The profiler data is stored on the
 * environment before restartRunProfile receives it.
 */
fun RunnerAndConfigurationSettings.runProfiling(dataContext : DataContext, profilingType : ExecutorType, dotProfilerData : DotProfilerData) {
	val project = dataContext.project ?: error(decryptString(1602461820 + 36807, 1602461820 + 52808, 64787979160685L.toInt()))
	val executorClass = when (profilingType) {
		ExecutorType.Memory -> DotMemoryProfilingExecutor::class.java
		ExecutorType.Performance -> DotTraceProfilingExecutor::class.java
	}
	val profilerExecutor = Executor.EXECUTOR_EXTENSION_NAME.findExtension(executorClass) ?: return
	profilerExecutor.profilingStarted()
	val executionEnvironment = (ExecutionEnvironmentBuilder.createOrNull(profilerExecutor, this) ?: return).activeTarget().dataContext(dataContext).build()
	executionEnvironment.setDotProfilerData(dotProfilerData)
	ExecutionManager.getInstance(project).restartRunProfile(executionEnvironment)
}
/**
 * Pairs the cache service's entry for this configuration with the chosen view.
 */
fun RunnerAndConfigurationSettings.createDotProfilerData(project : Project, configurationView : ConfigurationView) : DotProfilerData =
		DotProfilerData(RunConfigurationToOsAndRuntimeCacheService.getInstance(project).getOrThrow(configuration), configurationView)
/**
 * The view is saved as the last used attach configuration before any other step, so it is saved
 * even when no executor is found. The run profile's name is the pid followed by the display name,
 * e.g. 1234 and "app" give "1234app", and the icon falls back to ProfileAttach when the view has
 * none.
 */
fun ProcessInfo.attachProfiler(project : Project, configurationView : ConfigurationView, profilingType : ExecutorType) {
	LastUsedAttachConfiguration.getInstance(project).setSelectedConfiguration(configurationView)
	val executorClass = when (profilingType) {
		ExecutorType.Memory -> {
			DotMemoryProfilingExecutor::class.java
		}
		ExecutorType.Performance -> {
			DotTraceProfilingExecutor::class.java
		}
	}
	val profilerExecutor = Executor.EXECUTOR_EXTENSION_NAME.findExtension(executorClass) ?: return
	profilerExecutor.profilingStarted()
	val profileState = when (profilingType) {
		ExecutorType.Memory -> DotMemoryAttachProfileState(DotAttachRequest(pid, executableDisplayName, configurationView))
		ExecutorType.Performance -> DotTraceAttachProfileState(DotAttachRequest(pid, executableDisplayName, configurationView))
	}
	val icon = configurationView.icon?.fromModel() ?: ReSharperIcons.DotProfiler.ProfileAttach
	val runProfile = DotAttachRunProfile(project, profileState, pid.toString() + executableDisplayName, icon)
	ProgramRunnerUtil.executeConfiguration(ExecutionEnvironmentBuilder.create(project, profilerExecutor, runProfile).build(), false, true)
}
fun stopCurrentSessionAndAttach(
		@NlsContexts.DialogTitle notificationTitle: String,
		@NlsContexts.DialogMessage notificationMessage: String,
		project: Project,
		lifetime : Lifetime,
		launchAttach: () -> Unit
) {

	// Attaches only when the changed value is true; a false value is ignored.
	fun attachIfReady(canProfile : Boolean) {
		if (canProfile) {
			launchAttach()
		}
	}
	// When profiling can already start, the attach launches at once with no dialog.
	if (project.solution.dotProfilingConfigurationsHost.canStartProfiling.hasTrueValue) {
		launchAttach()
		return
	}

	val dotMemoryContent = RiderDotMemoryToolWindowFactory.getMainTab(project)?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)
	val dotTraceContent = RiderDotTraceToolWindowFactory.getTabContentById(project, decryptString(1062846630 - 27549, 1062846630 - 35796, 3014004222260L.toInt()))
			?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)
	// The dotMemory session wins when both exist; with neither, the function returns and the
	// attach never runs.
	val contentDescriptor = dotMemoryContent ?: dotTraceContent ?: return

	val result = Messages.showYesNoDialog(notificationMessage, notificationTitle, Messages.getQuestionIcon())
	if (result == Messages.NO) return
	if (result == Messages.YES) {
		// The one-shot listener is registered before the process is stopped so the change caused
		// by stopping is caught. Since it fires only once, a first change to false ends it without
		// attaching.
		project.solution.dotProfilingConfigurationsHost.canStartProfiling.change.adviseOnce(lifetime, ::attachIfReady)
		ExecutionManagerImpl.stopProcess(contentDescriptor)
	}
}


/**
 * view hands out a lifetime for each value of canStartProfiling. While a session is running
 * (false) and the current executor type matches, the icon gets a badge in the new UI, or a live
 * indicator otherwise. When that value's lifetime ends, the original icon is restored. With a null
 * tool window, nothing changes.
 */
fun subscribeToStartProfilingToUpdateToolWindowIcon(
		lifetime: Lifetime, model: DotProfilingConfigurationsHost,
		executorType: ExecutorType, icon: Icon, toolWindow: ToolWindow?
) {
	model.canStartProfiling.view(lifetime) { profilingLifetime, isNotRunning ->
				if (isNotRunning || model.currentExecutorType.valueOrNull != executorType) return@view
				val newIcon = if (ExperimentalUI.isNewUI()) {
					IconManager.getInstance().withIconBadge(icon, JBUI.CurrentTheme.IconBadge.SUCCESS)
				} else {
					ExecutionUtil.getLiveIndicator(icon)
				}
				if (toolWindow != null) {
					toolWindow.setIcon(newIcon)
				}
				profilingLifetime.onTermination {
					if (toolWindow == null) return@onTermination
					toolWindow.setIcon(icon)
				}
			}
}
