// Stand-in for the host database server's API: only what the migration programs call.
package matrix.db;

import java.util.List;

public class RelationshipQueryIterator extends Results<RelationshipWithSelect> {
	RelationshipQueryIterator(List<RelationshipWithSelect> relationships) {
		super(relationships);
	}
}
