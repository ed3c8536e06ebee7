/*
 * Maps a lead note between the domain model and its lead_notes row, flattening the note type to
 * its enum name and the follow-up task list to one delimited string. Reading back is lenient: an
 * unknown type, priority or completion flag falls back to a default, and malformed task entries
 * are dropped instead of throwing.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.model.FollowUpTask
import com.example.model.LeadNote
import com.example.model.NoteType
import com.example.model.TaskPriority

@Entity(tableName = "lead_notes")
data class LeadNoteEntity(
    @PrimaryKey
    val id: String,
    val leadId: String,
    val title: String,
    val noteType: String, // stored as string
    val content: String,
    val timestamp: Long,
    val authorAgent: String,
    val tasksSerialized: String // format: "id###title###dueDate###isCompleted###priority;;;id###title###dueDate..."
) {
    /**
     * An unrecognized noteType string makes valueOf throw, and the note is then read as
     * MEETING_SUMMARY.
     */
    fun toModel(): LeadNote {
        val parsedType = try {
            NoteType.valueOf(noteType)
        } catch (e: Exception) {
            NoteType.MEETING_SUMMARY
        }

        return LeadNote(
            id = id,
            leadId = leadId,
            title = title,
            noteType = parsedType,
            content = content,
            timestamp = timestamp,
            authorAgent = authorAgent,
            tasks = deserializeTasks(tasksSerialized)
        )
    }

    companion object {
        /**
         * Stores the enum name so that valueOf in toModel reads it back exactly.
         */
        fun fromModel(model: LeadNote): LeadNoteEntity {
            return LeadNoteEntity(
                id = model.id,
                leadId = model.leadId,
                title = model.title,
                noteType = model.noteType.name,
                content = model.content,
                timestamp = model.timestamp,
                authorAgent = model.authorAgent,
                tasksSerialized = serializeTasks(model.tasks)
            )
        }

        /**
         * Fields are joined by ### in the order id, description, due date, completion flag,
         * priority name, and tasks by ;;;; an empty list gives an empty string.
         */
        fun serializeTasks(tasks: List<FollowUpTask>): String {
            return tasks.joinToString(";;;") { task ->
                "${task.id}###${task.description}###${task.dueDateText}###${task.isCompleted}###${task.priority.name}"
            }
        }

        fun deserializeTasks(raw: String): List<FollowUpTask> {
            // Blank input means no tasks; blank entries and entries with fewer than five fields
            // are skipped, and fields past the fifth are ignored.
            if (raw.isBlank()) return emptyList()
            return raw.split(";;;").filter { it.isNotBlank() }.mapNotNull { taskStr ->
                val parts = taskStr.split("###")
                if (parts.size < 5) return@mapNotNull null

                val id = parts[0]
                val title = parts[1]
                val dueDate = parts[2]
                // Only the exact text true or false parses, so an entry t1###Call
                // back###Friday###yes###MEDIUM is read as not completed with MEDIUM priority.
                val isCompleted = parts[3].toBooleanStrictOrNull() ?: false
                val priority = try {
                    TaskPriority.valueOf(parts[4])
                } catch (e: Exception) {
                    TaskPriority.MEDIUM
                }

                FollowUpTask(
                    id = id,
                    description = title,
                    dueDateText = dueDate,
                    isCompleted = isCompleted,
                    priority = priority
                )
            }
        }
    }
}
