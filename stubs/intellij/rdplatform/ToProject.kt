// Stand-in for the IDE: finds an open project by its protocol id.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

fun String.toProject(): Project = ProjectManager.openProjects.first { it.name == this }
