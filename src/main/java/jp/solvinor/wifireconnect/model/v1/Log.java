/*
 * Holds one log record for the model layer and converts it to and from the dao Log entity. of
 * turns the entity's millisecond dt into a Date and its type string back into a LogType by name,
 * and toEntity reverses this with date.getTime() and type.name(), so the stored type text must
 * match an enum constant name. Lombok generates getters, setters, equals and hashCode over all
 * five fields.
 */
package jp.solvinor.wifireconnect.model.v1;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
public final class Log {

    public enum LogType {
        SUCCESS, FAILURE, ERROR, OTHER
    }

    @Setter
    @Getter
    @Nullable
    private Long id;
    @Setter
    @Getter
    private long parentId;
    @Setter
    @Getter
    @NotNull
    private Date date;
    @Setter
    @Getter
    @NotNull
    private LogType type;
    @Setter
    @Getter
    @NotNull
    private String message;

    /**
     * Returns null for a null entity; a type string that names no LogType constant makes
     * LogType.valueOf throw instead.
     */
    @Nullable
    public static Log of(@Nullable jp.solvinor.wifireconnect.model.v1.dao.Log entity) {

        if (entity == null) return null;
        return new Log(
                entity.getId(),
                entity.getParent(),
                new Date(entity.getDt()),
                LogType.valueOf(entity.getType()),
                entity.getMessage());
    }

    /**
     * Keeps the input order and size, and a null element in the list becomes a null element in the
     * result.
     */
    public static List<Log> of(@NotNull List<jp.solvinor.wifireconnect.model.v1.dao.Log> entities) {

        @NotNull List<Log> ret = new ArrayList<>(entities.size());
        for (jp.solvinor.wifireconnect.model.v1.dao.Log entity : entities) {
            ret.add(of(entity));
        }
        return ret;
    }

    public Log(@Nullable Long id, long parentId, @NotNull Date date, @NonNull LogType type, @NotNull String message) {
        this.id = id;
        this.parentId = parentId;
        this.date = date;
        this.type = type;
        this.message = message;
    }

    @NotNull
    public jp.solvinor.wifireconnect.model.v1.dao.Log toEntity() {

        return new jp.solvinor.wifireconnect.model.v1.dao.Log(id, parentId, date.getTime(), type.name(), message);
    }

    @Override
    public String toString() {

        // A new formatter in the device's default locale is built on every call, so no formatter
        // instance is shared. For parentId 3 and id 17 the text starts "3<-17:", and a null id
        // prints as "null".
        @NotNull SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        return parentId + "<-" + id + ":" + fmt.format(date) + " " + type.name() + " " + message;
    }
}
