/*
 * A session: its ID and the user details it holds.
 */
package org.bravedex.client.dto.response;

import lombok.Data;

@Data
public class OmsSession {

    private Long id;
    private UserDetailsDto sessionDetails;
}
