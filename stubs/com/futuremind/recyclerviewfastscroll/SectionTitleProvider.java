// Stand-in for the recyclerview-fastscroll library's interface, which no registry here serves:
// only the one method that QuranAdapter implements.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
