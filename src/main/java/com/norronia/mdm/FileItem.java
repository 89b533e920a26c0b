/*
 * Holds a file's display name, description and path for a list, and orders items by name, ignoring
 * case under US locale rules; comparing an item whose name is null throws
 * IllegalArgumentException.
 */
package com.norronia.mdm;

import java.util.Locale;

public class FileItem implements Comparable<FileItem>
{
 private String fileName;
 private String description;
 private String path;
 
 public FileItem(String fn, String desc, String pt) 
 {
  fileName = fn;  
  description = desc; 
  path = pt;
 } 
 @Override
 public int compareTo(FileItem another) {
  // Example: "b.txt" sorts after "A.txt" because both are lower-cased first.
  if(this.fileName != null)
   return this.fileName.toLowerCase(Locale.US).compareTo(another.getFileName().toLowerCase(Locale.US)); 
  else 
   throw new IllegalArgumentException();
 }
 public String getDescription()
 {
  return description;
 } 
 public String getFileName()
 {
  return fileName;
 }
 public String getPath() { return path; }
}
