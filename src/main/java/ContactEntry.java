/**
 * Carries the data for one contact-list entry, whose kind is given by type, together with the
 * index of a service. The type-only constructor sets serviceIndex to -1. Each other constructor
 * fills just the fields its case needs, such as a contact with source and target groups, a contact
 * or group with a name, or a single int value. Fields a constructor leaves out stay null or zero.
 */
public final class ContactEntry {
   public int type;
   public int serviceIndex;
   public ListEntry contact;
   public RosterNode group;
   public RosterNode toGroup;
   public String name;
   public String displayName;
   public String note;
   public ProtocolChunk recipient;
   public RequestTracker tracker;
   public int value;

   public ContactEntry(int type, int serviceIndex, int value) {
      this.type = type;
      this.serviceIndex = serviceIndex;
      this.value = value;
   }

   public ContactEntry(int type, int serviceIndex, ListEntry contact, RosterNode from, RosterNode to) {
      this.type = type;
      this.serviceIndex = serviceIndex;
      this.contact = contact;
      this.group = from;
      this.toGroup = to;
   }

   public ContactEntry(int type, int serviceIndex) {
      this.type = type;
      this.serviceIndex = serviceIndex;
   }

   public ContactEntry(int type) {
      this.type = type;
      this.serviceIndex = -1;
   }

   public ContactEntry(int type, int serviceIndex, ListEntry contact, String name) {
      this.type = type;
      this.serviceIndex = serviceIndex;
      this.contact = contact;
      this.name = name;
   }

   public ContactEntry(int type, int serviceIndex, RosterNode group, String name) {
      this.type = type;
      this.serviceIndex = serviceIndex;
      this.group = group;
      this.name = name;
   }
}
