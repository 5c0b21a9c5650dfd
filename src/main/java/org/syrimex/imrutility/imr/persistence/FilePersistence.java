/*
 * Saves and loads the whole RepositoryData by Java serialization to the data file, and copies it
 * to a backup file where one is named; each save replaces the file's content with a fresh object
 * stream.
 */
package org.syrimex.imrutility.imr.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

import org.syrimex.config.Configuration;

/**
 * Keeps the RepositoryData in the data file (syrimex.imr.imr_data_file, imr.dat
 * when unset) and, where syrimex.imr.imr_backup_file is set, a backup copy.
 */
public class FilePersistence
{
    private final String dataFile;
    private final String backupFile;

    public FilePersistence( Configuration configuration )
    {
        dataFile   = configuration.getAttribute( "syrimex.imr.imr_data_file", "imr.dat" );
        // A null backup name turns backup() into a no-op.
        backupFile = configuration.getAttribute( "syrimex.imr.imr_backup_file", null );
    }

    /**
     * Returns the data saved, or empty data where nothing was saved.
     */
    public RepositoryData read()
    {
        // A missing file is a first start, not an error.
        if( !new File( dataFile ).exists() )
        {
            return new RepositoryData();
        }
        try( ObjectInputStream in = new ObjectInputStream( new FileInputStream( dataFile ) ) )
        {
            return (RepositoryData)in.readObject();
        }
        catch( IOException | ClassNotFoundException ex )
        {
            // Any read or class failure ends in an unchecked exception rather than returning
            // partial data.
            throw new IllegalStateException( "Cannot read the ImR data file " + dataFile, ex );
        }
    }

    public void write( RepositoryData data )
    {
        save( data, dataFile );
    }

    public void backup( RepositoryData data )
    {
        if( backupFile != null )
        {
            save( data, backupFile );
        }
    }

    private static void save( RepositoryData data, String file )
    {
        // FileOutputStream creates or truncates the file; try-with-resources closes the stream,
        // which flushes it, even when writeObject fails.
        try( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( file ) ) )
        {
            out.writeObject( data );
        }
        catch( IOException ex )
        {
            // Wrapped so that callers need not declare IOException.
            throw new UncheckedIOException( "Cannot write " + file, ex );
        }
    }
}
