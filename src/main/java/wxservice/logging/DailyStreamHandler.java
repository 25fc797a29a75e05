package wxservice.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import wxservice.Service;

/**
 * Logging protocol implementation which outputs events to dated log files.
 */
public class DailyStreamHandler extends StreamHandler
{    
    /**
     * log file name format 
     */
    private static final Format DATE_FORMAT = new SimpleDateFormat("'"+Service.LOG_DIR+Service.FILE_SEPARATOR+"'yyyy-MM-dd'.txt'");

    /**
     * Creates a new DailyStreamHandler.
     */
    public DailyStreamHandler() throws IOException
    {        
        // Create the log directory first so the file open below can succeed; the result is
        // ignored, so a directory that cannot be made shows up as the open failing.
        new File(Service.LOG_DIR).mkdirs();
        // Open in append mode so a restart on the same day adds to that day's file rather than
        // truncating it.
        setOutputStream(new FileOutputStream(DATE_FORMAT.format(new Date()),true));
        setEncoding("UTF-8");
        setLevel(Level.ALL);
    }
    
    @Override
    public void publish(LogRecord record)
    {
        // Check if we have crossed over into a new log.
        checkDate();
        // Write this log message to the current log file.
        super.publish(record);
        // Flush the log on each write.
        flush();
    }
    
    /**
     * Opens a new log file when the date changes.
     */
    private synchronized void checkDate()
    {
        try
        {
            File file;
            // A new stream is opened only when today's file does not exist yet, which happens once
            // after local midnight; setOutputStream flushes and closes the previous day's stream.
            if (!(file=new File(DATE_FORMAT.format(new Date()))).exists() )
                setOutputStream(new FileOutputStream(file,true));
            
        } catch ( RuntimeException | FileNotFoundException severe ) { 
            // Report the failure to the ErrorManager instead of throwing, so the handler keeps
            // writing to the previous file.
            reportError(Service.toMessage(severe),severe,ErrorManager.OPEN_FAILURE);
        }
    }
}
